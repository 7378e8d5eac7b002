// Stand-in for the Gensee SDK (stubs/, see README): the recordings downloaded here carry no chat, so there is nothing to load.
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {
    public static void initChatResource(Context context) {
    }
}
