package com.zalrania.btxthermal.cache;

import static org.junit.Assert.assertEquals;

import com.zalrania.btxthermal.model.DeviceInfo;
import com.zalrania.btxthermal.util.AppKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceDatabaseTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final DeviceDatabase db = DeviceDatabase.getInstance();

    /** The store outlives a test; each starts empty. */
    @Before
    public void clear() {
        for (DeviceInfo device : db.loadAll()) {
            db.delete(device);
        }
    }

    @Test
    public void saveInsertsWithPlaceholdersThenMergesAndUpdatesInPlace() {
        // a link opened to an unknown device: type and size not known yet
        db.save(device(ADDRESS, 1, null, null, "2024-01-01 10:00:00"));
        DeviceInfo stored = db.findByAddress(ADDRESS);
        assertEquals(AppKeys.unknownName, stored.deviceType);
        assertEquals(AppKeys.unknownResolution, stored.resolution);
        assertEquals(1, stored.status);

        // detection writes type and size back; the fields it leaves unset keep their stored values
        db.save(device(ADDRESS, 0, "Xmini", "384*288", null));
        DeviceInfo updated = db.findByAddress(ADDRESS);
        assertEquals(stored.id, updated.id);
        assertEquals("Xmini", updated.deviceType);
        assertEquals("384*288", updated.resolution);
        assertEquals(1, updated.status);
        assertEquals("2024-01-01 10:00:00", updated.lastConnectTime);

        // saved again unchanged: still the one row as it was
        db.save(device(ADDRESS, 1, "Xmini", "384*288", "2024-01-01 10:00:00"));
        List<DeviceInfo> all = db.loadAll();
        assertEquals(1, all.size());
        assertEquals(updated.id, all.get(0).id);
        assertEquals("Xmini", all.get(0).deviceType);
    }

    private static DeviceInfo device(String address, int status, String type, String resolution, String time) {
        DeviceInfo device = new DeviceInfo();
        device.address = address;
        device.status = status;
        device.deviceType = type;
        device.resolution = resolution;
        device.lastConnectTime = time;
        return device;
    }
}
