package app.content

typealias PermissionChecker = app.permission.PermissionChecker
