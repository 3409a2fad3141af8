// Stand-in for the ERP's SOAP web services QualityInspection_WT and Company (LN behind its API
// gateway), which can't be had here. Reads the requests the app builds and writes the answers in
// the shapes the app's XMLParser reads (unprefixed data elements, no whitespace inside leaves).
package stubserver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class Soap {

    private static final String QI_NS = "http://www.branerix.com/businessinterface/QualityInspection_WT";
    private static final String COMPANY_NS = "http://www.branerix.com/businessinterface/Company";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final Store store;

    public Soap(Store store) {
        this.store = store;
    }

    // ---- request reading ----

    static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** The first child element of soapenv:Body, e.g. qual:Show; null when there is none. */
    static Element operation(Document doc) {
        NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (localName(e).equals("Body"))
                for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
                    if (n instanceof Element) return (Element) n;
        }
        return null;
    }

    static String localName(Element e) {
        String name = e.getTagName();
        return name.substring(name.indexOf(':') + 1);
    }

    /** Trimmed text of the first descendant with this name, or null when there is none. */
    static String text(Element scope, String name) {
        NodeList list = scope.getElementsByTagName(name);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    static List<String> texts(Element scope, String name) {
        List<String> out = new ArrayList<>();
        NodeList list = scope.getElementsByTagName(name);
        for (int i = 0; i < list.getLength(); i++) out.add(list.item(i).getTextContent().trim());
        return out;
    }

    static List<Element> elements(Element scope, String name) {
        List<Element> out = new ArrayList<>();
        NodeList list = scope.getElementsByTagName(name);
        for (int i = 0; i < list.getLength(); i++) out.add((Element) list.item(i));
        return out;
    }

    // ---- dispatch ----

    /** Answers one QualityInspection_WT operation. */
    public String qualityInspection(Document doc, Element op) {
        Store.Company company = store.company(text(doc.getDocumentElement(), "company"));
        switch (localName(op)) {
            case "Show":
                return show(company, op);
            case "Change": {
                Element io = elements(op, "InspectionOrder").get(0);
                String id = text(io, "InspectionOrderID");
                if (io.getElementsByTagName("InspectionOrderTestData").getLength() > 0) {
                    Element t = elements(io, "InspectionOrderTestData").get(0);
                    Store.Row row = store.change(company, id, text(t, "LineNumber"), text(t, "Sample"), text(t, "SamplePart"),
                            t.getElementsByTagName("MeasurementValue").getLength() > 0 ? text(t, "Value") : null, text(t, "Option"),
                            text(t, "DocumentNumber"));
                    return changeAnswer(id, row);
                }
                List<Store.Lot> lots = new ArrayList<>();
                for (Element e : elements(io, "LotSerial")) {
                    Store.Lot lot = new Store.Lot();
                    lot.sample = orDefault(text(e, "Sample"), "0");
                    lot.part = orDefault(text(e, "SamplePart"), "0");
                    lot.lot = orDefault(text(e, "Lot"), "");
                    lot.serial = orDefault(text(e, "SerialNumber"), "");
                    lots.add(lot);
                }
                return lotsAnswer(store.assignLots(company, id, lots));
            }
            case "ResetResult": {
                Element t = elements(op, "InspectionOrderTestData").get(0);
                String id = text(op, "InspectionOrderID");
                store.reset(company, id, text(t, "LineNumber"), text(t, "Sample"), text(t, "SamplePart"));
                return envelope("<ResetResultResponse xmlns=\"" + QI_NS + "\"><DataArea><QualityInspection_WT><InspectionOrder>"
                        + el("InspectionOrderID", id) + "</InspectionOrder></QualityInspection_WT></DataArea></ResetResultResponse>");
            }
            case "Complete":
            case "Process":
            case "ReInspection": {
                Element k = elements(op, "OrderInspection").get(0);
                Store.OrderInspection oi = store.orderInspection(company, text(k, "OrderOrigin"), text(k, "OrderNumber"),
                        text(k, "OriginOrderLine"), text(k, "OriginOrderSequence"), text(k, "Operation"),
                        orDefault(text(k, "WarehouseInspection"), ""), orDefault(text(k, "WarehouseInspectionLine"), ""));
                StringBuilder sb = new StringBuilder();
                String name = localName(op) + "Response";
                sb.append('<').append(name).append(" xmlns=\"").append(QI_NS).append("\"><DataArea><QualityInspection_WT><OrderInspection>");
                if (localName(op).equals("ReInspection")) {
                    Store.InspectionOrder io = store.reInspect(oi);
                    orderInspectionScalars(sb, oi);
                    inspectionOrder(sb, oi, io, true);
                } else {
                    if (localName(op).equals("Complete")) store.complete(oi);
                    else store.process(oi);
                    orderInspectionScalars(sb, oi);
                }
                sb.append("</OrderInspection></QualityInspection_WT></DataArea></").append(name).append('>');
                return envelope(sb.toString());
            }
            default:
                throw new Store.Fault("Operation " + localName(op) + " is not supported");
        }
    }

    /** Company List: the companies whose type the request's filter names (all when it names none). */
    public String companyList(Element op) {
        List<String> types = texts(op, "instanceValue");
        StringBuilder sb = new StringBuilder("<ListResponse xmlns=\"" + COMPANY_NS + "\"><DataArea>");
        for (Store.Company c : store.data.companies) {
            if (!types.isEmpty() && !types.contains(c.type)) continue;
            sb.append("<Company>").append(el("CompanyNumber", c.number)).append(el("CompanyDescription", c.description))
                    .append(el("CompanyType", c.type)).append(el("IsSitesActive", String.valueOf(!c.sites.isEmpty()))).append("</Company>");
        }
        return envelope(sb.append("</DataArea></ListResponse>").toString());
    }

    // ---- Show ----

    private String show(Store.Company company, Element op) {
        Calendar now = Calendar.getInstance();
        String type = orDefault(text(op, "PeriodType"), "week");
        int number = Integer.parseInt(orDefault(text(op, "PeriodNumber"),
                String.valueOf(type.equals("month") ? now.get(Calendar.MONTH) + 1 : now.get(Calendar.WEEK_OF_YEAR))));
        int year = Integer.parseInt(orDefault(text(op, "PeriodYear"), String.valueOf(now.get(Calendar.YEAR))));
        LocalDateTime[] period = Store.period(type, number, year);
        boolean assignedToMe = !"false".equals(text(op, "AssignedToMe"));
        boolean showAll = !"false".equals(text(op, "ShowAllInspectionOrderLines"));
        String site = orDefault(text(op, "SelectedSite"), "");
        String selectedCompany = text(op, "SelectedCompany");
        if (selectedCompany != null && !selectedCompany.isEmpty()) company = store.company(selectedCompany);
        List<String> warehouses = texts(op, "SelectedWarehouse");
        List<String> workcenters = texts(op, "SelectedWorkcenter");
        List<String> origins = texts(op, "SelectedOrigin");

        StringBuilder sb = new StringBuilder("<ShowResponse xmlns=\"" + QI_NS + "\"><DataArea><QualityInspection_WT>");
        sb.append(el("CompanyID", Store.padded(company.number))).append(el("CompanyDesc", company.description))
                .append(el("IsSitesImplemented", String.valueOf(!company.sites.isEmpty())))
                .append(el("EmployeeID", store.data.user.employeeId)).append(el("EmployeeName", store.data.user.employeeName))
                .append(el("PeriodType", type)).append(el("PeriodNumber", String.valueOf(number))).append(el("PeriodYear", String.valueOf(year)))
                .append(el("StartDate", DATE.format(period[0]))).append(el("EndDate", DATE.format(period[1])))
                .append(el("IsGenerateDocumentNumberChecked", String.valueOf(store.data.generateDocumentNumber)));
        for (Store.Ref s : company.sites)
            sb.append("<Site>").append(el("SiteID", s.id)).append(el("SiteDescription", s.description)).append("</Site>");
        for (Store.Ref o : store.data.origins)
            sb.append("<OrderOrigin>").append(el("ID", o.id)).append(el("Description", o.description)).append("</OrderOrigin>");
        for (Store.Ref w : company.warehouses)
            if (site.isEmpty() || site.equals(w.site))
                sb.append("<Warehouse>").append(el("WarehouseID", w.id)).append(el("WarehouseDescription", w.description)).append("</Warehouse>");
        for (Store.Ref w : company.workcenters)
            if (site.isEmpty() || site.equals(w.site))
                sb.append("<Workcenter>").append(el("WorkcenterID", w.id)).append(el("WorkcenterDescription", w.description)).append("</Workcenter>");
        for (Store.OptionSet set : store.data.optionSets) {
            sb.append("<OptionSet>").append(el("OptionSetID", set.id));
            for (Store.Option o : set.options)
                sb.append("<Option>").append(el("OptionID", o.id)).append(el("OptionDescription", o.description)).append("</Option>");
            sb.append("</OptionSet>");
        }
        for (Store.OrderInspection oi : store.data.orderInspections) {
            LocalDateTime at = oi.date.atTime(12, 0);
            if (!oi.company.equals(company.number) || at.isBefore(period[0]) || at.isAfter(period[1])) continue;
            if (assignedToMe && !oi.employee.equals(store.data.user.employeeId)) continue;
            if (!showAll && !oi.open()) continue;
            if (!site.isEmpty() && !site.equals(oi.site)) continue;
            if (!origins.isEmpty() && !origins.contains(oi.origin)) continue;
            // Work centers select routing inspections, warehouses the others (as the settings screens pair them).
            boolean routing = oi.origin.equals("rou.ti");
            if (routing && !workcenters.isEmpty() && !workcenters.contains(oi.workcenter)) continue;
            if (!routing && !warehouses.isEmpty() && !warehouses.contains(oi.warehouse)) continue;
            sb.append("<OrderInspection>");
            orderInspectionScalars(sb, oi);
            for (Store.InspectionOrder io : oi.inspections) inspectionOrder(sb, oi, io, false);
            sb.append("</OrderInspection>");
        }
        return envelope(sb.append("</QualityInspection_WT></DataArea></ShowResponse>").toString());
    }

    /** An order inspection's own elements; they come before its inspection orders, which reuse names. */
    private void orderInspectionScalars(StringBuilder sb, Store.OrderInspection oi) {
        sb.append(el("OrderOrigin", oi.origin)).append(el("OrderNumber", oi.order)).append(el("OriginOrderLine", oi.line))
                .append(el("OriginOrderSequence", oi.sequence)).append(el("Operation", oi.operation))
                .append(el("WarehouseInspection", oi.warehouseInspection)).append(el("WarehouseInspectionLine", oi.warehouseInspectionLine))
                .append(el("InspectionStatus", oi.status))
                .append(el("InspectionStatusDescription", Character.toUpperCase(oi.status.charAt(0)) + oi.status.substring(1)))
                .append(el("ReasonForRejection", oi.reasonForRejection))
                .append(el("IsCompleteEnabled", String.valueOf(oi.open())))
                .append(el("IsProcessEnabled", String.valueOf(oi.status.equals("completed"))))
                .append(el("IsCreateReInspectionEnabled", String.valueOf(oi.status.equals("completed") && oi.anyBad())))
                .append(el("OrderQuantity", oi.quantity)).append(el("Warehouse", oi.warehouse)).append(el("Workcenter", oi.workcenter))
                .append(el("Item", oi.item)).append(el("ItemDescription", oi.itemDescription)).append(el("BusinessPartner", oi.businessPartner))
                .append("<AcceptedQuantities><Recommended>").append(el("Value", oi.quantity)).append(el("UOM", oi.uom))
                .append("</Recommended><Actual>").append(el("Value", oi.acceptedActual)).append(el("UOM", oi.uom))
                .append("</Actual></AcceptedQuantities>")
                // What is not accepted of a completed order inspection is rejected; nothing is destroyed.
                .append("<RejectedQuantities><Recommended>").append(el("Value", "0")).append(el("UOM", oi.uom))
                .append("</Recommended><Actual>").append(el("Value", oi.open() || !oi.acceptedActual.equals("0") ? "0" : oi.quantity))
                .append(el("UOM", oi.uom)).append("</Actual></RejectedQuantities>")
                .append("<DestroyedQuantities><Recommended>").append(el("Value", "0")).append(el("UOM", oi.uom))
                .append("</Recommended></DestroyedQuantities>");
    }

    /** An inspection order as Show writes it, or (reInspection) as the ReInspection answer writes the new one. */
    private void inspectionOrder(StringBuilder sb, Store.OrderInspection oi, Store.InspectionOrder io, boolean reInspection) {
        boolean open = oi.open() && io.reInspection.isEmpty();
        sb.append("<InspectionOrder>").append(el("InspectionOrderID", io.id));
        if (reInspection) sb.append(el("ParentOrderID", io.parent));
        sb.append(el("OrderOrigin", oi.origin)).append(el("OrderNumber", oi.order)).append(el("LineNumber", oi.line))
                .append(el("SequenceNumber", oi.sequence)).append(el("Operation", oi.operation))
                .append(el("Warehouse", oi.warehouse)).append(el("Workcenter", oi.workcenter)).append(el("Item", oi.item));
        if (reInspection) sb.append(el("ItemDescription", oi.itemDescription));
        sb.append(el("Result", io.result())).append(el("ReInspectionOrder", io.reInspection))
                .append(el("WarehouseInspection", oi.warehouseInspection)).append(el("WarehouseInspectionLine", oi.warehouseInspectionLine))
                .append(el("EnterTestDataBy", io.by)).append(el("IsConformanceReportingChecked", String.valueOf(io.conformance)));
        if (!reInspection) lots(sb, io, "LotSerial");
        for (Store.Line l : io.lines)
            sb.append("<InspectionOrderLine>").append(el("LineNumber", l.line)).append(el("Aspect", l.aspect))
                    .append(el("AspectDescription", l.aspectDescription)).append(el("Characteristic", l.characteristic))
                    .append(el("CharacteristicDescription", l.characteristicDescription)).append(el("CharacteristicType", l.type))
                    .append(el("CharacteristicUnit", l.unit)).append(el("Status", io.lineStatus(l))).append(el("ValueType", l.valueType))
                    .append(el("NominalValue", l.nominal)).append(el("Norm", l.norm))
                    .append(el("ResultType", l.qualitative() ? "qualitative" : "quantitative")).append("</InspectionOrderLine>");
        for (Store.Row r : io.rows) {
            sb.append("<InspectionOrderTestData>").append(el("LineNumber", r.line.line)).append(el("Sample", String.valueOf(r.sample)))
                    .append(el("SamplePart", String.valueOf(r.part))).append(el("TestSequence", String.valueOf(r.seq)))
                    .append(el("Result", r.result)).append(el("OptionSet", r.line.qualitative() ? r.line.optionSet : ""))
                    .append(el("Option", r.option)).append(el("DocumentNumber", r.documentNumber))
                    .append(el("IsMeasurementValueEnabled", String.valueOf(open && !r.line.qualitative())))
                    .append(el("IsOptionEnabled", String.valueOf(open && r.line.qualitative())));
            if (!r.line.qualitative()) sb.append(measurement(r));
            sb.append("</InspectionOrderTestData>");
        }
        if (reInspection) lots(sb, io, "LotandSerial");
        sb.append("</InspectionOrder>");
    }

    private static void lots(StringBuilder sb, Store.InspectionOrder io, String name) {
        for (Store.Lot l : io.lots)
            sb.append('<').append(name).append('>').append(el("Lot", l.lot)).append(el("SerialNumber", l.serial))
                    .append(el("Sample", l.sample)).append(el("SamplePart", l.part)).append("</").append(name).append('>');
    }

    private static String measurement(Store.Row r) {
        return "<MeasurementValue>" + el("Value", r.value) + el("UOM", r.line.unit) + "</MeasurementValue>";
    }

    private static String changeAnswer(String id, Store.Row r) {
        StringBuilder sb = new StringBuilder("<ChangeResponse xmlns=\"" + QI_NS + "\"><DataArea><QualityInspection_WT><InspectionOrder>");
        sb.append(el("InspectionOrderID", id)).append("<InspectionOrderTestData>").append(el("LineNumber", r.line.line))
                .append(el("Sample", String.valueOf(r.sample))).append(el("SamplePart", String.valueOf(r.part))).append(el("Result", r.result))
                .append(el("DocumentNumber", r.documentNumber));
        if (r.line.qualitative()) sb.append(el("OptionSet", r.line.optionSet)).append(el("Option", r.option));
        else sb.append(measurement(r));
        sb.append("</InspectionOrderTestData></InspectionOrder></QualityInspection_WT></DataArea></ChangeResponse>");
        return envelope(sb.toString());
    }

    private static String lotsAnswer(Store.InspectionOrder io) {
        StringBuilder sb = new StringBuilder("<ChangeResponse xmlns=\"" + QI_NS + "\"><DataArea><QualityInspection_WT><InspectionOrder>");
        sb.append(el("InspectionOrderID", io.id));
        lots(sb, io, "LotSerial");
        sb.append("</InspectionOrder></QualityInspection_WT></DataArea></ChangeResponse>");
        return envelope(sb.toString());
    }

    // ---- writing ----

    static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                + body + "</S:Body></S:Envelope>";
    }

    static String fault(String message) {
        return envelope("<S:Fault><faultcode>S:Server</faultcode>" + el("faultstring", message)
                + "<detail><Message><messageCode>QI001</messageCode></Message></detail></S:Fault>");
    }

    static String el(String name, String value) {
        return "<" + name + ">" + escape(value == null ? "" : value) + "</" + name + ">";
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String orDefault(String s, String def) {
        return s == null || s.isEmpty() ? def : s;
    }
}
