import java.lang.reflect.Proxy;

import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;

/** A stand-in device whose font metrics are all 12, enough for DrawUtil's font fields. */
final class TestDevice {
    static void install() {
        // Int methods answer 12; any other primitive return gets null, which the proxy turns into
        // a NullPointerException.
        Object fonts = Proxy.newProxyInstance(FontManager.class.getClassLoader(), new Class[] {FontManager.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? Integer.valueOf(12) : null);
        // Every Device method returns the font proxy, so a method not returning FontManager throws
        // ClassCastException.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] {Device.class}, (proxy, method, args) -> fonts));
    }
}
