// Stand-in for the ERP's quality inspection data (LN behind its SOAP services), which can't be had
// here. One in-memory store, seeded from seed.json; every answer of the stand-in server is computed
// from it, so a Show after any change shows that change.
package stubserver;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Store {

    /** A refusal that the server answers as a SOAP fault (HTTP 500) with this text. */
    public static class Fault extends RuntimeException {
        public Fault(String message) {
            super(message);
        }
    }

    public static class User {
        public String userName, userGuid, employeeId, employeeName;
    }

    public static class Ref {
        public String id, description, site = "";
    }

    public static class Company {
        public String number, description, type;
        public List<Ref> sites = new ArrayList<>(), warehouses = new ArrayList<>(), workcenters = new ArrayList<>();
    }

    public static class Option {
        public String id, description, result;
    }

    public static class OptionSet {
        public String id;
        public List<Option> options = new ArrayList<>();
    }

    /** A characteristic of an inspection order. It is qualitative when it names an option set. */
    public static class Line {
        public String line, aspect = "", aspectDescription = "", characteristic = "", characteristicDescription = "";
        public String type = "fraction", unit = "", valueType = "norm", norm = "", nominal = "", lower, upper, optionSet;

        boolean qualitative() {
            return optionSet != null && !optionSet.isEmpty();
        }
    }

    public static class Lot {
        public String lot = "", serial = "", sample = "0", part = "0";
    }

    /** A result given in the seed. */
    public static class Value {
        public String line, value, option;
        public int sample = 1, part = 1;
    }

    /** One test data row: a line measured on one sample part. */
    public static class Row {
        Line line;
        int sample, part, seq;
        String value = "", option = "", result = "not.inspected", documentNumber = "";
    }

    public static class InspectionOrder {
        public String id, by, parent = "", reInspection = "";
        public boolean conformance;
        public int samples = 1, parts = 1;
        public List<Line> lines = new ArrayList<>();
        public List<Lot> lots = new ArrayList<>();
        public List<Value> values = new ArrayList<>();
        transient List<Row> rows = new ArrayList<>();

        String result() {
            boolean all = true;
            for (Row r : rows) {
                if (r.result.equals("bad")) return "bad";
                if (r.result.equals("not.inspected")) all = false;
            }
            return all && !rows.isEmpty() ? "good" : "not.inspected";
        }

        String lineStatus(Line line) {
            int n = 0, done = 0;
            for (Row r : rows) {
                if (r.line != line) continue;
                n++;
                if (!r.result.equals("not.inspected")) done++;
            }
            return done == 0 ? "free" : done == n ? "completed" : "active";
        }
    }

    public static class OrderInspection {
        public String company, site = "", origin, order, line, sequence, operation = "";
        public String warehouseInspection = "", warehouseInspectionLine = "", status = "free", reasonForRejection = "";
        public String employee = "", quantity, uom = "", warehouse = "", workcenter = "", item, itemDescription = "", businessPartner = "";
        public String acceptedActual = "0";
        public int dayOffset;
        public List<InspectionOrder> inspections = new ArrayList<>();
        transient LocalDate date;

        boolean open() {
            return status.equals("free") || status.equals("active");
        }

        /** The inspection orders whose result still counts: not superseded by a re-inspection. */
        boolean anyBad() {
            for (InspectionOrder io : inspections)
                if (io.reInspection.isEmpty() && io.result().equals("bad")) return true;
            return false;
        }

        boolean anyInspected() {
            for (InspectionOrder io : inspections)
                for (Row r : io.rows)
                    if (!r.result.equals("not.inspected")) return true;
            return false;
        }
    }

    public static class Document {
        public String pid, entityType, id1, accountingEntity, filename, mimetype, base64;
        transient byte[] bytes;
    }

    public static class Seed {
        public User user;
        public boolean generateDocumentNumber;
        public List<Company> companies = new ArrayList<>();
        public List<Ref> origins = new ArrayList<>();
        public List<OptionSet> optionSets = new ArrayList<>();
        public List<OrderInspection> orderInspections = new ArrayList<>();
        public List<Document> documents = new ArrayList<>();
    }

    final Seed data;
    private int nextInspectionOrder = 1001;

    public Store() {
        try (Reader reader = new InputStreamReader(Store.class.getResourceAsStream("/stubserver/seed.json"), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, Seed.class);
        } catch (Exception e) {
            throw new IllegalStateException("stubserver/seed.json not found or not readable", e);
        }
        LocalDate today = LocalDate.now();
        for (OrderInspection oi : data.orderInspections) {
            // Each inspection's date is today plus its seed offset, taken when the store is built.
            // The seeded inspections therefore move with the clock from run to run, unlike records
            // in the real ERP, whose dates stay fixed.
            oi.date = today.plusDays(oi.dayOffset);
            for (InspectionOrder io : oi.inspections) {
                makeRows(io);
                for (Value v : io.values) {
                    Row row = row(io, v.line, v.sample, v.part);
                    if (v.option != null) setOption(row, v.option);
                    else setValue(row, v.value);
                }
            }
            if (oi.status.equals("completed") || oi.status.equals("processed")) oi.acceptedActual = oi.anyBad() ? "0" : oi.quantity;
        }
        for (Document d : data.documents) d.bytes = java.util.Base64.getMimeDecoder().decode(d.base64);
    }

    private void makeRows(InspectionOrder io) {
        io.rows = new ArrayList<>();
        for (int s = 1; s <= io.samples; s++)
            for (int p = 1; p <= io.parts; p++)
                for (int i = 0; i < io.lines.size(); i++) {
                    Row row = new Row();
                    row.line = io.lines.get(i);
                    row.sample = s;
                    row.part = p;
                    row.seq = i + 1;
                    io.rows.add(row);
                }
    }

    // ---- look-ups ----

    /** Company codes compare with leading zeros stripped ("0100" = "100"); empty means the first company. */
    public Company company(String code) {
        if (code == null || code.trim().isEmpty()) return data.companies.get(0);
        for (Company c : data.companies)
            if (strip(c.number).equals(strip(code))) return c;
        throw new Fault("Company " + code.trim() + " does not exist");
    }

    static String strip(String code) {
        String s = code.trim().replaceFirst("^0+", "");
        return s.isEmpty() ? "0" : s;
    }

    static String padded(String code) {
        String s = code.trim();
        while (s.length() < 4) s = "0" + s;
        return s;
    }

    OptionSet optionSet(String id) {
        for (OptionSet set : data.optionSets)
            if (set.id.equals(id)) return set;
        return null;
    }

    OrderInspection orderInspectionOf(Company company, String inspectionOrderId) {
        for (OrderInspection oi : data.orderInspections)
            if (oi.company.equals(company.number))
                for (InspectionOrder io : oi.inspections)
                    if (io.id.equals(inspectionOrderId)) return oi;
        throw new Fault("Inspection order " + inspectionOrderId + " does not exist in company " + company.number);
    }

    static InspectionOrder inspectionOrder(OrderInspection oi, String id) {
        for (InspectionOrder io : oi.inspections)
            if (io.id.equals(id)) return io;
        return null;
    }

    OrderInspection orderInspection(Company company, String origin, String order, String line, String sequence,
                                    String operation, String whInspection, String whInspectionLine) {
        for (OrderInspection oi : data.orderInspections)
            if (oi.company.equals(company.number) && oi.origin.equals(origin) && oi.order.equals(order)
                    && oi.line.equals(line) && oi.sequence.equals(sequence) && oi.operation.equals(operation)
                    && oi.warehouseInspection.equals(whInspection) && oi.warehouseInspectionLine.equals(whInspectionLine))
                return oi;
        throw new Fault("Order inspection " + origin + " " + order + "/" + line + "/" + sequence + " does not exist");
    }

    static Row row(InspectionOrder io, String line, int sample, int part) {
        for (Row r : io.rows)
            if (r.line.line.equals(line) && r.sample == sample && r.part == part) return r;
        throw new Fault("Test data " + line + "/" + sample + "/" + part + " does not exist for inspection order " + io.id);
    }

    // ---- period ----

    /** Start and end of a period: week numbers as java.util.Calendar counts them in the default locale, as the app does. */
    public static LocalDateTime[] period(String type, int number, int year) {
        LocalDate start, end;
        if ("month".equals(type)) {
            start = LocalDate.of(year, number, 1);
            end = start.plusMonths(1).minusDays(1);
        } else {
            Calendar c = Calendar.getInstance();
            // The app sends the calendar year with the week number, so the week holding today wins
            // when both match today (around New Year the week number belongs to the other year).
            if (c.get(Calendar.YEAR) != year || c.get(Calendar.WEEK_OF_YEAR) != number) {
                c.clear();
                c.set(Calendar.YEAR, year);
                c.set(Calendar.WEEK_OF_YEAR, number);
            }
            c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
            start = c.getTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            end = start.plusDays(6);
        }
        return new LocalDateTime[]{start.atStartOfDay(), end.atTime(23, 59, 59)};
    }

    // ---- changes ----

    /** Sets a measured value or an option on one test data row; returns the row. */
    public Row change(Company company, String inspectionOrderId, String line, String sample, String part, String value, String option,
                      String documentNumber) {
        OrderInspection oi = orderInspectionOf(company, inspectionOrderId);
        if (!oi.open()) throw new Fault("Order inspection " + oi.order + " is " + oi.status + "; results can't be changed");
        InspectionOrder io = inspectionOrder(oi, inspectionOrderId);
        if (!io.reInspection.isEmpty()) throw new Fault("Inspection order " + io.id + " was re-inspected by " + io.reInspection);
        Row row = row(io, line, number(sample), number(part));
        if (row.line.qualitative()) {
            if (option == null) throw new Fault("Line " + line + " is qualitative: an option is required");
            setOption(row, option);
        } else {
            if (value == null) throw new Fault("Line " + line + " is quantitative: a measurement value is required");
            setValue(row, value);
        }
        if (documentNumber != null) row.documentNumber = documentNumber;
        if (oi.status.equals("free")) oi.status = "active";
        return row;
    }

    private void setValue(Row row, String value) {
        double v;
        try {
            v = Double.parseDouble(value.trim());
        } catch (Exception e) {
            throw new Fault("Measurement value '" + value + "' is not a number");
        }
        boolean good = (row.line.lower == null || v >= Double.parseDouble(row.line.lower))
                && (row.line.upper == null || v <= Double.parseDouble(row.line.upper));
        row.value = value.trim();
        row.result = good ? "good" : "bad";
    }

    private void setOption(Row row, String optionId) {
        OptionSet set = optionSet(row.line.optionSet);
        for (Option o : set.options)
            if (o.id.equals(optionId.trim())) {
                row.option = o.id;
                row.result = o.result;
                return;
            }
        throw new Fault("Option '" + optionId + "' is not in option set " + set.id);
    }

    public void reset(Company company, String inspectionOrderId, String line, String sample, String part) {
        OrderInspection oi = orderInspectionOf(company, inspectionOrderId);
        if (!oi.open()) throw new Fault("Order inspection " + oi.order + " is " + oi.status + "; results can't be reset");
        Row row = row(inspectionOrder(oi, inspectionOrderId), line, number(sample), number(part));
        row.value = "";
        row.option = "";
        row.result = "not.inspected";
        if (oi.status.equals("active") && !oi.anyInspected()) oi.status = "free";
    }

    /**
     * Puts each given lot or serial (found by serial number, else by lot) on its sample/part ("0"/"0" =
     * unallocated). The list for a sample/part is complete: lots left there that are not in it become
     * unallocated.
     */
    public InspectionOrder assignLots(Company company, String inspectionOrderId, List<Lot> given) {
        InspectionOrder io = inspectionOrder(orderInspectionOf(company, inspectionOrderId), inspectionOrderId);
        List<Lot> found = new ArrayList<>();
        for (Lot g : given) {
            Lot match = null;
            for (Lot l : io.lots)
                if (g.serial.isEmpty() ? l.lot.equals(g.lot) : l.serial.equals(g.serial)) match = l;
            if (match == null) throw new Fault("Lot/serial '" + (g.serial.isEmpty() ? g.lot : g.serial) + "' does not exist for inspection order " + io.id);
            found.add(match);
        }
        for (Lot l : io.lots)
            for (Lot g : given)
                if (!found.contains(l) && !g.sample.equals("0") && l.sample.equals(g.sample) && l.part.equals(g.part)) {
                    l.sample = "0";
                    l.part = "0";
                }
        for (int i = 0; i < given.size(); i++) {
            found.get(i).sample = given.get(i).sample;
            found.get(i).part = given.get(i).part;
        }
        return io;
    }

    public void complete(OrderInspection oi) {
        if (!oi.open()) throw new Fault("Order inspection " + oi.order + " is " + oi.status + " and can't be completed");
        oi.status = "completed";
        oi.acceptedActual = oi.anyBad() ? "0" : oi.quantity;
    }

    public void process(OrderInspection oi) {
        if (!oi.status.equals("completed")) throw new Fault("Order inspection " + oi.order + " is " + oi.status + "; only a completed one can be processed");
        oi.status = "processed";
    }

    /** Creates a new inspection order for the rejected one: same lines, samples and lots, no results. */
    public InspectionOrder reInspect(OrderInspection oi) {
        if (!oi.status.equals("completed") || !oi.anyBad())
            throw new Fault("Order inspection " + oi.order + " has no rejected inspection order to re-inspect");
        InspectionOrder parent = null;
        for (InspectionOrder io : oi.inspections)
            if (io.reInspection.isEmpty() && io.result().equals("bad")) parent = io;
        InspectionOrder io = new InspectionOrder();
        io.id = "QI" + nextInspectionOrder++;
        io.by = parent.by;
        io.parent = parent.id;
        io.conformance = parent.conformance;
        io.samples = parent.samples;
        io.parts = parent.parts;
        io.lines = parent.lines;
        for (Lot l : parent.lots) {
            Lot copy = new Lot();
            copy.lot = l.lot;
            copy.serial = l.serial;
            copy.sample = l.sample;
            copy.part = l.part;
            io.lots.add(copy);
        }
        makeRows(io);
        parent.reInspection = io.id;
        oi.inspections.add(io);
        oi.status = "active";
        oi.acceptedActual = "0";
        return io;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            throw new Fault("'" + s + "' is not a sample number");
        }
    }
}
