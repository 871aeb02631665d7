// The phone's part that Robolectric leaves out: the VPN interface that VpnService.Builder.establish()
// hands back, and the system's check of the apps a VPN leaves out. Here the interface is a file
// standing in for the tun device; the configuration of the last interface is kept for a look.
package stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import com.android.internal.net.VpnConfig;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class HostVpnBuilder {
    public static VpnConfig established;

    @RealObject
    private VpnService.Builder builder;

    private VpnConfig config() throws ReflectiveOperationException {
        Field config = VpnService.Builder.class.getDeclaredField("mConfig");
        config.setAccessible(true);
        return (VpnConfig) config.get(builder);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException, ReflectiveOperationException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        VpnConfig config = config();
        if (config.disallowedApplications == null) config.disallowedApplications = new ArrayList<>();
        config.disallowedApplications.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException, ReflectiveOperationException {
        // Always hands back a temporary file and records the config, whereas Android's establish()
        // returns null when the app is not prepared or its permission was revoked.
        established = config();
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
