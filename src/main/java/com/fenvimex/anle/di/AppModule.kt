/*
 * Wires Hilt's singleton component so that every injection of a repository interface receives its
 * Impl class, and every class asking for FirebaseFirestore shares one instance.
 */
package com.fenvimex.anle.di

import com.fenvimex.anle.data.repository.EmergencyRepositoryImpl
import com.fenvimex.anle.data.repository.HospitalRepositoryImpl
import com.fenvimex.anle.data.repository.MicroInsuranceRepositoryImpl
import com.fenvimex.anle.domain.repository.EmergencyRepository
import com.fenvimex.anle.domain.repository.HospitalRepository
import com.fenvimex.anle.domain.repository.MicroInsuranceRepository
import com.google.firebase.firestore.FirebaseFirestore
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/** Gives the repositories their Firestore and binds each repository interface to its implementation. */
@Module
@InstallIn(SingletonComponent::class)
abstract class AppModule {
    @Binds
    abstract fun bindEmergencyRepository(impl: EmergencyRepositoryImpl): EmergencyRepository

    @Binds
    abstract fun bindHospitalRepository(impl: HospitalRepositoryImpl): HospitalRepository

    @Binds
    abstract fun bindMicroInsuranceRepository(impl: MicroInsuranceRepositoryImpl): MicroInsuranceRepository

    companion object {
        @Provides
        @Singleton
        fun provideFirestore(): FirebaseFirestore = FirebaseFirestore.getInstance()
    }
}
