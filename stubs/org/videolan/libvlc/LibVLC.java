// Stand-in for LibVLC, which runs only on Android's native libraries: nothing to set up here.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}
