/*
 * Reading code minus one as the ordinal, code 1 is Item and code 12 is Recommendations.
 */
package app.view.factory

/**
 * The card kinds of a list, in the order of ContainerViewFactory's view type codes (code - 1).
 */
enum class ItemViewTypes {
    Item, Project, Text, Video, Session, User, Message, ChatMessage, InboxUser, ChatbotMessage, Slider, Recommendations
}
