// Stand-in for the Facebook SDK (com.facebook.share.Sharer): the sign-in/share service can't be
// reached here.
package com.facebook.share;

public interface Sharer {
    final class Result {
    }
}
