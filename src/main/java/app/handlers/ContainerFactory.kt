package app.handlers

typealias ContainerFactory = DataSource
typealias ContentDataSource = DataSource
