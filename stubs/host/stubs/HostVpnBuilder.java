// The phone's part that Robolectric leaves out: the VPN interface that VpnService.Builder.establish()
// hands back. Here it is a file standing in for the tun device; the configuration of the last
// interface is kept for a look.
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import com.android.internal.net.VpnConfig;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class HostVpnBuilder {
    public static VpnConfig established;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException, ReflectiveOperationException {
        Field config = VpnService.Builder.class.getDeclaredField("mConfig");
        config.setAccessible(true);
        established = (VpnConfig) config.get(builder);
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
