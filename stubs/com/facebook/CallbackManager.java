// Stand-in for the Facebook SDK (com.facebook.CallbackManager): the sign-in/share service can't be
// reached here. No Facebook activity is ever started, so no activity result is Facebook's.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
