package com.garmetra.airbox.livedata

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import androidx.annotation.MainThread
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.lang.reflect.InvocationTargetException

/**
 * Creates [ViewModelProvider]s that share one [DefaultFactory] bound to the application.
 */
object EdiViewModelProviders {

    /**
     * The factory holds only the Application, which lives as long as the process, so keeping it in
     * a static field keeps no Activity alive.
     */
    @SuppressLint("StaticFieldLeak")
    private var sDefaultFactory: DefaultFactory? = null

    /**
     * The first Application passed in is kept, and later calls reuse that same factory.
     */
    private fun initializeFactoryIfNeeded(application: Application) {
        if (sDefaultFactory == null) {
            sDefaultFactory =
                DefaultFactory(
                    application
                )
        }
    }

    /**
     * Throws IllegalStateException while the activity has no Application yet, that is, before
     * onCreate.
     */
    private fun checkApplication(activity: Activity): Application {
        val application = activity.application
        check(application != null) {
            "Your activity/fragment is not yet attached to " +
                    "Application. You can't request ViewModel before onCreate call."
        }
        return application
    }

    /**
     * Creates a [ViewModelProvider], which retains ViewModels while a scope of given
     * `fragment` is alive. ViewModels are created by the shared [DefaultFactory].
     *
     * @return a ViewModelProvider instance
     */
    @MainThread
    fun of(fragment: Fragment): ViewModelProvider {
        // Throws IllegalStateException if the fragment is not attached to an activity.
        val activity = fragment.requireActivity()
        initializeFactoryIfNeeded(
            checkApplication(activity)
        )
        // This uses the fragment's own store, so these ViewModels are separate from the activity's
        // and are cleared with the fragment.
        return ViewModelProvider(
            fragment.viewModelStore,
            sDefaultFactory!!
        )
    }

    /**
     * Creates a [ViewModelProvider], which retains ViewModels while a scope of given
     * `activity` is alive. ViewModels are created by the shared [DefaultFactory].
     *
     * @return a ViewModelProvider instance
     */
    @MainThread
    fun of(activity: FragmentActivity): ViewModelProvider {
        initializeFactoryIfNeeded(checkApplication(activity))
        return ViewModelProvider(activity.viewModelStore, sDefaultFactory!!)
    }

    /**
     * Factory that passes the application to [AndroidViewModel] subclasses and
     * calls the empty constructor for any other class.
     */
    class DefaultFactory(private val mApplication: Application) :
        ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return if (AndroidViewModel::class.java.isAssignableFrom(modelClass)) {
                try {
                    // getConstructor finds only a public constructor taking exactly Application.
                    // Any reflection failure, including an exception thrown inside that
                    // constructor, is rethrown as a RuntimeException naming the class.
                    modelClass.getConstructor(Application::class.java)
                        .newInstance(mApplication)
                } catch (e: NoSuchMethodException) {
                    throw RuntimeException("Cannot create an instance of $modelClass", e)
                } catch (e: IllegalAccessException) {
                    throw RuntimeException("Cannot create an instance of $modelClass", e)
                } catch (e: InstantiationException) {
                    throw RuntimeException("Cannot create an instance of $modelClass", e)
                } catch (e: InvocationTargetException) {
                    throw RuntimeException("Cannot create an instance of $modelClass", e)
                }
            } else super.create(modelClass)
        }
    }
}
