package app.request

typealias PermissionRequester = compat.PermissionRequester
