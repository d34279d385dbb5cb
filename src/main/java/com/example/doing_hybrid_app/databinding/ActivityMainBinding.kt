/*
 * Wraps the inflated main layout's root view for the activity.
 */
package com.example.doing_hybrid_app.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import com.example.doing_hybrid_app.R

// Stands in for the view binding class that Android's Gradle plugin makes from activity_main.xml.
class ActivityMainBinding private constructor(val root: FrameLayout) {
    companion object {
        /**
         * The cast requires activity_main's root to be a FrameLayout.
         */
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as FrameLayout)
    }
}
