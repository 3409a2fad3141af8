package stubserver;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Test-side changes to what the stand-in server holds, for cases its seed lacks: an inspection
 * order with several parts per sample, or one without lines. Made before the app asks.
 */
public class StubData {

    /** Gives an inspection order this many parts per sample, every row not inspected. */
    public static void setParts(StubServer server, String inspectionOrderId, int parts) throws Exception {
        Store.InspectionOrder io = inspectionOrder(server, inspectionOrderId);
        io.parts = parts;
        io.values.clear();
        Method makeRows = Store.class.getDeclaredMethod("makeRows", Store.InspectionOrder.class);
        makeRows.setAccessible(true);
        makeRows.invoke(store(server), io);
    }

    /** Takes every line (and so every row) from an inspection order. */
    public static void removeLines(StubServer server, String inspectionOrderId) throws Exception {
        Store.InspectionOrder io = inspectionOrder(server, inspectionOrderId);
        io.lines.clear();
        io.rows.clear();
    }

    private static Store store(StubServer server) throws Exception {
        Field field = StubServer.class.getDeclaredField("store");
        field.setAccessible(true);
        return (Store) field.get(server);
    }

    private static Store.InspectionOrder inspectionOrder(StubServer server, String id) throws Exception {
        for (Store.OrderInspection oi : store(server).data.orderInspections)
            for (Store.InspectionOrder io : oi.inspections)
                if (io.id.equals(id)) return io;
        throw new IllegalArgumentException("no inspection order " + id);
    }
}
