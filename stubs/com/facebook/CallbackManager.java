package com.facebook;

import android.content.Intent;

/** Stand-in for the Facebook SDK's CallbackManager (a sign-in service that isn't rebuilt here). */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
