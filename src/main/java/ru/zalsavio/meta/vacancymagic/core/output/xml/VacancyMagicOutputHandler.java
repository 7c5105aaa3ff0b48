/*
 * Parses the XML reply for one vacancy with a SAX parser and fills a VacancyMagicOutput from it.
 * getOutput runs the parse with this object as both content handler and error handler.
 * startElement raises a flag and empties a buffer for each known element, and characters appends
 * text to the buffer of the first raised flag. endElement stores that buffer into the output,
 * position or salary object and lowers the flag. Parser messages are collected in a list that
 * callers read after getOutput returns.
 */
package ru.zalsavio.meta.vacancymagic.core.output.xml;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import ru.zalsavio.meta.vacancymagic.core.output.VacancyMagicOutput;
import ru.zalsavio.meta.vacancymagic.core.output.VacancyMagicPosition;
import ru.zalsavio.meta.vacancymagic.core.output.VacancyMagicSalary;

public class VacancyMagicOutputHandler extends DefaultHandler {

    /**
     * Holds the messages from warning, error and fatalError, each prefixed with its level.
     */
    private List<String> errors;

    public VacancyMagicOutputHandler() {
        this.errors = new ArrayList<String>();
    }

    /**
     * Returns the live list, not a copy, so the next getOutput call clears what a caller holds.
     */
    public List<String> getOutputErrors() {
        return errors;
    }

    /**
     * Returns null when the parse ends in a SAXException, such as a nested vacancy, or when the
     * text had no vacancy element. Recorded parser messages alone do not make it return null, so
     * callers must also check getOutputErrors.
     */
    public VacancyMagicOutput getOutput(String vacancyText) {
        try {
            // Only errors is cleared here. output, position, salary, the flags and the buffers
            // keep their values from any earlier parse on this handler.
            errors.clear();
            XMLReader parser = XMLReaderFactory.createXMLReader();
            // Do not resolve external entities from the server response
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // A SAX driver that does not recognise either feature throws a SAXException subclass,
            // and getOutput then returns null.
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setContentHandler(this);
            parser.setErrorHandler(this);
            // The parse is synchronous: every callback below runs inside this call before output
            // is returned.
            parser.parse(new InputSource(new StringReader(vacancyText)));
            return output;
        } catch (SAXException e) {
            LOG.error(String.format("SAX error in Vacancy Magic XML \"%s\"; returning empty list.", vacancyText), e);
        } catch (IOException e) {
            // Should never happen
            LOG.error("IMPOSSIBLE: Failed to read from a StringReader; returning empty list.", e);
        }
        return null;
    }

    private static final Log LOG = LogFactory.getLog(VacancyMagicOutputHandler.class);
    /**
     * The pattern has no time zone, so pubDate is read in the JVM default zone.
     * DateFormat.parse(String) ignores trailing text, so an offset such as +04:00 after the
     * seconds is dropped. SimpleDateFormat is not thread-safe, so each handler has its own.
     */
    private final DateFormat dateIso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Stays null until a vacancy element starts, and every other element is ignored while it is
     * null.
     */
    private VacancyMagicOutput output;
    /**
     * Fresh objects are made at the vacancy start and again at each position or salary start. They
     * reach output only when their end tag arrives.
     */
    private VacancyMagicPosition position;
    private VacancyMagicSalary salary;
    /**
     * Each flag is true between its element's start and end tags, and characters uses the flags to
     * pick the buffer that receives text.
     */
    private boolean companyFlag;

    /**
     * original and normalized are recognised only while positionFlag is set, and min, max and
     * currency only while salaryFlag is set.
     */
    private boolean positionFlag;
    private boolean positionOriginalFlag;
    private boolean positionNormalizedFlag;

    private boolean salaryFlag;
    private boolean salaryCurrencyValueFlag;
    private boolean salaryMinValueFlag;
    private boolean salaryMaxValueFlag;

    private boolean dutyFlag;
    private boolean reqFlag;
    private boolean softFlag;
    private boolean envAndCompFlag;
    private boolean classificationFlag;
    private boolean phoneFlag;
    private boolean emailFlag;
    private boolean regionFlag;
    private boolean cityFlag;
    private boolean metroFlag;
    private boolean contactFirstNameFlag;
    private boolean contactMiddleNameFlag;
    private boolean contactLastNameFlag;
    private boolean pubDateFlag;

    private boolean idFlag;

    /**
     * Each buffer is emptied with setLength(0) when its element starts, so a value holds only that
     * element's own text.
     */
    private StringBuilder companyBuilder = new StringBuilder();

    private StringBuilder positionOriginalBuilder = new StringBuilder();
    private StringBuilder positionNormalizedBuilder = new StringBuilder();

    private StringBuilder salaryCurrencyValueBuilder = new StringBuilder();
    private StringBuilder salaryMinValueBuilder = new StringBuilder();
    private StringBuilder salaryMaxValueBuilder = new StringBuilder();

    private StringBuilder dutyBuilder = new StringBuilder();

    private StringBuilder reqBuilder = new StringBuilder();
    private StringBuilder softBuilder = new StringBuilder();
    private StringBuilder envAndCompBuilder = new StringBuilder();
    private StringBuilder classificationBuilder = new StringBuilder();
    private StringBuilder phoneBuilder = new StringBuilder();
    private StringBuilder emailBuilder = new StringBuilder();
    private StringBuilder regionBuilder = new StringBuilder();
    private StringBuilder cityBuilder = new StringBuilder();
    private StringBuilder metroBuilder = new StringBuilder();
    private StringBuilder contactFirstNameBuilder = new StringBuilder();
    private StringBuilder contactMiddleNameBuilder = new StringBuilder();
    private StringBuilder contactLastNameBuilder = new StringBuilder();
    private StringBuilder pubDateBuilder = new StringBuilder();

    private StringBuilder idBuilder = new StringBuilder();

    public VacancyMagicOutput getOutput() {
        return output;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // A second vacancy start while output is already set throws, which ends the parse, and
        // getOutput returns null.
        if ("vacancy".equals(qName)) {
            if (output != null) {
                throw new SAXException("vacancy inside vacancy!");
            }
            output = new VacancyMagicOutput();

            position = new VacancyMagicPosition();
            salary = new VacancyMagicSalary();
        } else if (output != null) {
            if ("company".equals(qName)) {
                companyBuilder.setLength(0);
                companyFlag = true;
            } else if ("position".equals(qName)) {
                // Each position element gets its own object, so several position elements give
                // several list entries.
                position = new VacancyMagicPosition();
                positionFlag = true;
            } else if (positionFlag && "original".equals(qName)) {
                positionOriginalFlag = true;
                positionOriginalBuilder.setLength(0);
            } else if (positionFlag && "normalized".equals(qName)) {
                positionNormalizedFlag = true;
                positionNormalizedBuilder.setLength(0);
            } else if ("salary".equals(qName)) {
                salary = new VacancyMagicSalary();
                salaryFlag = true;
            } else if (salaryFlag && "min".equals(qName)) {
                salaryMinValueFlag = true;
                salaryMinValueBuilder.setLength(0);
            } else if (salaryFlag && "max".equals(qName)) {
                salaryMaxValueFlag = true;
                salaryMaxValueBuilder.setLength(0);
            } else if (salaryFlag && "currency".equals(qName)) {
                salaryCurrencyValueFlag = true;
                salaryCurrencyValueBuilder.setLength(0);
            } else if ("duty".equals(qName)) {
                dutyFlag = true;
                dutyBuilder.setLength(0);
            } else if ("req".equals(qName)) {
                reqFlag = true;
                reqBuilder.setLength(0);
            } else if ("soft".equals(qName)) {
                softFlag = true;
                softBuilder.setLength(0);
            } else if ("envAndComp".equals(qName)) {
                envAndCompFlag = true;
                envAndCompBuilder.setLength(0);
            } else if ("classification".equals(qName)) {
                classificationFlag = true;
                classificationBuilder.setLength(0);
            } else if ("phone".equals(qName)) {
                phoneFlag = true;
                phoneBuilder.setLength(0);
            } else if ("email".equals(qName)) {
                emailFlag = true;
                emailBuilder.setLength(0);
            } else if ("region".equals(qName)) {
                regionFlag = true;
                regionBuilder.setLength(0);
            } else if ("city".equals(qName)) {
                cityFlag = true;
                cityBuilder.setLength(0);
            } else if ("metro".equals(qName)) {
                metroFlag = true;
                metroBuilder.setLength(0);
            } else if ("contactFirstName".equals(qName)) {
                contactFirstNameFlag = true;
                contactFirstNameBuilder.setLength(0);
            } else if ("contactMiddleName".equals(qName)) {
                contactMiddleNameFlag = true;
                contactMiddleNameBuilder.setLength(0);
            } else if ("contactLastName".equals(qName)) {
                contactLastNameFlag = true;
                contactLastNameBuilder.setLength(0);
            } else if ("pubDate".equals(qName)) {
                pubDateFlag = true;
                pubDateBuilder.setLength(0);
            } else if ("id".equals(qName)) {
                idFlag = true;
                idBuilder.setLength(0);
            }
        }

        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may split one element's text across several calls, so text is appended, never set.
        StringBuilder builder = null;
        // Flags are tested in this fixed order, and only the first raised one gets the text. For
        // example, while company is open, text inside a nested city goes to companyBuilder. Text
        // outside tracked elements, including whitespace between tags, is dropped.
        if (companyFlag) {
            builder = companyBuilder;
        } else if (positionFlag && positionOriginalFlag) {
            builder = positionOriginalBuilder;
        } else if (positionFlag && positionNormalizedFlag) {
            builder = positionNormalizedBuilder;
        } else if (salaryFlag && salaryMinValueFlag) {
            builder = salaryMinValueBuilder;
        } else if (salaryFlag && salaryMaxValueFlag) {
            builder = salaryMaxValueBuilder;
        } else if (salaryFlag && salaryCurrencyValueFlag) {
            builder = salaryCurrencyValueBuilder;
        } else if (dutyFlag) {
            builder = dutyBuilder;
        } else if (reqFlag) {
            builder = reqBuilder;
        } else if (softFlag) {
            builder = softBuilder;
        } else if (envAndCompFlag) {
            builder = envAndCompBuilder;
        } else if (classificationFlag) {
            builder = classificationBuilder;
        } else if (phoneFlag) {
            builder = phoneBuilder;
        } else if (emailFlag) {
            builder = emailBuilder;
        } else if (regionFlag) {
            builder = regionBuilder;
        } else if (cityFlag) {
            builder = cityBuilder;
        } else if (metroFlag) {
            builder = metroBuilder;
        } else if (contactFirstNameFlag) {
            builder = contactFirstNameBuilder;
        } else if (contactMiddleNameFlag) {
            builder = contactMiddleNameBuilder;
        } else if (contactLastNameFlag) {
            builder = contactLastNameBuilder;
        } else if (pubDateFlag) {
            builder = pubDateBuilder;
        } else if (idFlag) {
            builder = idBuilder;
        }

        if (builder != null) {
            builder.append(ch, start, length);
        }

        super.characters(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The vacancy end tag matches no branch, so output stays set after the parse.
        if (output != null) {
            if ("company".equals(qName)) {
                // Values are stored as collected, without trimming, so whitespace or newlines
                // inside the element stay in the value.
                output.setCompany(companyBuilder.toString());
                companyFlag = false;
            } else if ("position".equals(qName)) {
                output.getPositions().add(position);
                positionFlag = false;
            } else if (positionFlag && "original".equals(qName)) {
                position.setOriginal(positionOriginalBuilder.toString());
                positionOriginalFlag = false;
            } else if (positionFlag && "normalized".equals(qName)) {
                position.setNormalized(positionNormalizedBuilder.toString());
                positionNormalizedFlag = false;
            } else if ("salary".equals(qName)) {
                // setSalary replaces any salary stored by an earlier salary element.
                output.setSalary(salary);
                salaryFlag = false;
            } else if (salaryFlag && "min".equals(qName)) {
                try {
                    // Integer parsing does not trim. "50000" gives 50000, but " 50000", an empty
                    // element, or 3000000000 (beyond the int range) throws NumberFormatException.
                    // That exception is logged, setMin is skipped, and the parse carries on.
                    salary.setMin(new Integer(salaryMinValueBuilder.toString()));
                } catch (NumberFormatException e) {
                    LOG.error(String.format("Incorrect min salary value %s", salaryMinValueBuilder.toString()));
                }
                salaryMinValueFlag = false;
            } else if (salaryFlag && "max".equals(qName)) {
                try {
                    salary.setMax(new Integer(salaryMaxValueBuilder.toString()));
                } catch (NumberFormatException e) {
                    LOG.error(String.format("Incorrect max salary value %s", salaryMaxValueBuilder.toString()));
                }
                salaryMaxValueFlag = false;
            } else if (salaryFlag && "currency".equals(qName)) {
                salary.setCurrency(salaryCurrencyValueBuilder.toString());
                salaryCurrencyValueFlag = false;
            } else if ("duty".equals(qName)) {
                output.setDuty(dutyBuilder.toString());
                dutyFlag = false;
            } else if ("req".equals(qName)) {
                output.setReq(reqBuilder.toString());
                reqFlag = false;
            } else if ("soft".equals(qName)) {
                // soft, classification, phone and email add one list entry per element. The
                // single-value fields keep only the last element's text.
                output.getSoftware().add(softBuilder.toString());
                softFlag = false;
            } else if ("envAndComp".equals(qName)) {
                output.setEnvAndComp(envAndCompBuilder.toString());
                envAndCompFlag = false;
            } else if ("classification".equals(qName)) {
                output.getClassification().add(classificationBuilder.toString());
                classificationFlag = false;
            } else if ("phone".equals(qName)) {
                output.getPhones().add(phoneBuilder.toString());
                phoneFlag = false;
            } else if ("email".equals(qName)) {
                output.getEmails().add(emailBuilder.toString());
                emailFlag = false;
            } else if ("region".equals(qName)) {
                output.setRegion(regionBuilder.toString());
                regionFlag = false;
            } else if ("city".equals(qName)) {
                output.setCity(cityBuilder.toString());
                cityFlag = false;
            } else if ("metro".equals(qName)) {
                output.setMetro(metroBuilder.toString());
                metroFlag = false;
            } else if ("contactFirstName".equals(qName)) {
                output.setContactFirstName(contactFirstNameBuilder.toString());
                contactFirstNameFlag = false;
            } else if ("contactMiddleName".equals(qName)) {
                output.setContactMiddleName(contactMiddleNameBuilder.toString());
                contactMiddleNameFlag = false;
            } else if ("contactLastName".equals(qName)) {
                output.setContactLastName(contactLastNameBuilder.toString());
                contactLastNameFlag = false;
            } else if ("pubDate".equals(qName)) {
                try {
                    // The format is lenient by default, so an out-of-range field rolls over; month
                    // 13 becomes January of the next year. A value that is too short fails with
                    // ParseException, is logged, and pubDate is not set.
                    output.setPubDate(dateIso8601.parse(pubDateBuilder.toString()));
                } catch (ParseException e) {
                    LOG.error(String.format("Incorrect date %s", pubDateBuilder.toString()));
                }
                pubDateFlag = false;
            } else if ("id".equals(qName)) {
                output.setId(idBuilder.toString());
                idFlag = false;
            }
        }

        super.endElement(uri, localName, qName);
    }

    @Override
    public void error(SAXParseException e) throws SAXException {
        // error and warning only record and log the message, so parsing continues past them.
        errors.add("ERROR: " + e.getMessage());
        LOG.warn(String.format("SAX parser error: %s", e.getMessage()));
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXException {

        // fatalError does not throw either. Whether parsing stops is up to the parser, and any
        // SAXException it then throws makes getOutput return null.
        errors.add("FATAL: " + e.getMessage());
        LOG.warn(String.format("SAX parser fatal error: %s", e.getMessage()));
    }

    @Override
    public void warning(SAXParseException e) throws SAXException {
        errors.add("WARNING: " + e.getMessage());
        LOG.warn(String.format("SAX parser warning: %s", e.getMessage()));
    }
}
