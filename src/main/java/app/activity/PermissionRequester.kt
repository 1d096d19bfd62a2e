package app.activity

typealias PermissionRequester = compat.PermissionRequester
