package com.alsator.template.valueObjects

import app.model.Container

/**
 * A PDF page; its document is the file.
 */
class ContainerPdf : Container() {

}
