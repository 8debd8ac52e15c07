package com.drameto.desktop.ui

// Retry action bound to a collection model.
private class CollectionRetryAction(model: CollectionModel) :
    kotlin.jvm.functions.Function0<Unit> by
        (model::retry as kotlin.jvm.functions.Function0<Unit>)
