package responses

typealias ResponseBase = app.response.ResponseBase
