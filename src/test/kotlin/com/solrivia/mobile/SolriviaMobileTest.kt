package com.solrivia.mobile

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SolriviaMobileTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = SolriviaMobile.onDestroy()

    @Test
    fun initializeStartsTheEngineOnTheSeedBundle() {
        freshNetwork()
        val result = runOnSdk { SolriviaMobile.initialize(app, InitParams("app-key")) }
        assertEquals(InitSuccess, result)
        assertTrue(SolriviaMobile.isInitialized())
    }
}
