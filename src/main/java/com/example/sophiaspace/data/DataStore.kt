package com.example.sophiaspace.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// One store per process: the delegate hands every AppSettings the same instance.
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
