package definitions

typealias ProjectSetting = app.inbox.text.ColorCode
