package stubserver;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Test-side changes to what the stand-in server holds, for cases its seed lacks (an inspection
 * order with several parts per sample, or one without lines) or for a change made by someone else.
 */
public class StubData {

    /** Gives an inspection order this many samples and parts per sample, every row not inspected. */
    public static void setSize(StubServer server, String inspectionOrderId, int samples, int parts) throws Exception {
        Store.InspectionOrder io = inspectionOrder(server, inspectionOrderId);
        io.samples = samples;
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

    /** Takes every line from an inspection order but keeps its rows: test data without characteristics. */
    public static void removeLinesOnly(StubServer server, String inspectionOrderId) throws Exception {
        inspectionOrder(server, inspectionOrderId).lines.clear();
    }

    /** An order inspection of the store, by order number, to change in place. */
    public static Store.OrderInspection orderInspection(StubServer server, String order) throws Exception {
        for (Store.OrderInspection oi : store(server).data.orderInspections)
            if (oi.order.equals(order)) return oi;
        throw new IllegalArgumentException("no order inspection " + order);
    }

    /** Dates an order inspection on the given day. */
    public static void setDate(StubServer server, String order, java.time.LocalDate date) throws Exception {
        orderInspection(server, order).date = date;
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
