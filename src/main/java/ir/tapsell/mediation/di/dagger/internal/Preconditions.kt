package ir.tapsell.mediation.di.dagger.internal

typealias Preconditions = dagger.internal.Preconditions
