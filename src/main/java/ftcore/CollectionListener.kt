package ftcore

typealias CollectionListener<T> = app.model.ContainerCollection.Listener<T>
