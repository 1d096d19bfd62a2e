package app.settings

typealias SettingKey = app.inbox.text.UserPreference
