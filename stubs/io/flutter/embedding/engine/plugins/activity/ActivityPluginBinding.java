// Stand-in for the Flutter engine's ActivityPluginBinding: hands a plug-in its activity.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    /**
     * Only the activity is offered here, unlike Flutter's binding, which also registers result and
     * permission listeners.
     */
    Activity getActivity();
}
