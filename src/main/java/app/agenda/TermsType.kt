/*
 * A terms screen is given one of these two values.
 */
package app.agenda

/** Which text a terms screen shows. */
enum class TermsType {
    TERMS,
    PRIVACY
}
