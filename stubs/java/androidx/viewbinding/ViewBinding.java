// Stand-in for androidx.databinding:viewbinding's ViewBinding (not served by the registry): the
// interface that colorpickerview's generated binding classes implement.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
