/*
 * Hands out viewmodels from one process-wide store, so an activity, a fragment and the application
 * that ask for the same class share one instance. Each extension returns a ViewModelLazy that
 * fetches or builds the instance on first access, so only the first creator's factory matters.
 */
package com.fenlerex.plugin.data.model

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore

/**
 * No activity or fragment owns this store, so their destruction does not clear it.
 */
val globalViewModelStore = ViewModelStore()

inline fun <reified VM : ViewModel> ComponentActivity.globalViewModels(
    noinline factoryProducer: (()-> ViewModelProvider.Factory) ?= null
): Lazy<VM> {
    val factoryPromise = factoryProducer ?: {
        this.defaultViewModelProviderFactory
    }
    return ViewModelLazy(VM::class, { globalViewModelStore }, factoryPromise)
}

inline fun <reified VM : ViewModel> Fragment.globalViewModels(
    noinline factoryProducer: (() -> ViewModelProvider.Factory)? = null
): Lazy<VM> {
    val factoryPromise = factoryProducer ?: {
        this.defaultViewModelProviderFactory
    }

    return ViewModelLazy(VM::class, { globalViewModelStore },factoryPromise)
}

inline fun <reified VM : ViewModel> Application.globalViewModels(
): Lazy<VM> {
    val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(this)

    return ViewModelLazy(VM::class, { globalViewModelStore },{ factory})
}
