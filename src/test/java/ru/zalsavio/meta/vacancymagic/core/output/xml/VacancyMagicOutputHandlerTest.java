/*
 * Feeds XML strings straight to VacancyMagicOutputHandler.getOutput, with no network. The tests
 * check several things. Each element must land in its field, repeated elements must append in
 * order, and entities must be decoded. Handlers on separate threads must each get their own
 * pubDate. Malformed XML must give a null output plus one FATAL entry in getOutputErrors. A salary
 * bound that is not plain digits must stay null without stopping the fields after it. A fresh
 * handler is made for each document, and its errors are read back after getOutput.
 */
package ru.zalsavio.meta.vacancymagic.core.output.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

import ru.zalsavio.meta.vacancymagic.core.output.VacancyMagicOutput;

public class VacancyMagicOutputHandlerTest {

    @Test
    public void readsEveryElement() throws Exception {
        VacancyMagicOutputHandler handler = new VacancyMagicOutputHandler();
        // The element names soft, phone and email are singular, while the fields they fill are
        // software, phones and emails.
        VacancyMagicOutput output = handler.getOutput("<vacancy><company>Acme &amp; Co</company>"
                + "<position><original>Senior dev</original><normalized>Developer</normalized></position>"
                + "<position><original>Lead</original><normalized>Team lead</normalized></position>"
                + "<salary><min>50000</min><max>80000</max><currency>RUR</currency></salary>"
                + "<duty>Code</duty><req>Java</req><soft>Maven</soft><soft>Git</soft><envAndComp>Office</envAndComp>"
                + "<classification>IT</classification><phone>111</phone><phone>222</phone>"
                + "<email>a@b.ru</email><email>c@d.ru</email><region>Moscow region</region><city>Moscow</city>"
                + "<metro>Arbat</metro><contactFirstName>Ivan</contactFirstName>"
                + "<contactMiddleName>Ivanovich</contactMiddleName><contactLastName>Ivanov</contactLastName>"
                + "<pubDate>2026-12-01T10:30:00</pubDate><id>42</id></vacancy>");

        // A well-formed document leaves the error list empty.
        assertEquals(0, handler.getOutputErrors().size());
        // The entity &amp; in the source comes back as a plain "&".
        assertEquals("Acme & Co", output.getCompany());
        assertEquals(2, output.getPositions().size());
        assertEquals("Senior dev", output.getPositions().get(0).getOriginal());
        assertEquals("Developer", output.getPositions().get(0).getNormalized());
        assertEquals("Lead", output.getPositions().get(1).getOriginal());
        assertEquals("Team lead", output.getPositions().get(1).getNormalized());
        assertEquals(Integer.valueOf(50000), output.getSalary().getMin());
        assertEquals(Integer.valueOf(80000), output.getSalary().getMax());
        assertEquals("RUR", output.getSalary().getCurrency());
        assertEquals("Code", output.getDuty());
        assertEquals("Java", output.getReq());
        assertEquals(Arrays.asList("Maven", "Git"), output.getSoftware());
        assertEquals("Office", output.getEnvAndComp());
        assertEquals(Arrays.asList("IT"), output.getClassification());
        assertEquals(Arrays.asList("111", "222"), output.getPhones());
        assertEquals(Arrays.asList("a@b.ru", "c@d.ru"), output.getEmails());
        assertEquals("Moscow region", output.getRegion());
        assertEquals("Moscow", output.getCity());
        assertEquals("Arbat", output.getMetro());
        assertEquals("Ivan", output.getContactFirstName());
        assertEquals("Ivanovich", output.getContactMiddleName());
        assertEquals("Ivanov", output.getContactLastName());
        // The expected Date is parsed with the same pattern in the default time zone, so the
        // handler must read pubDate the same way for the two to match.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2026-12-01T10:30:00"), output.getPubDate());
        assertEquals("42", output.getId());
    }

    @Test
    public void handlersOnSeveralThreadsReadTheirOwnDates() throws Exception {
        // Four threads each parse their own date string, so a date read by the wrong thread would
        // fail the comparison.
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<Void>> results = new ArrayList<Future<Void>>();
        for (int t = 0; t < 4; t++) {
            // The year ends in t and the month is t + 1, so the four strings differ. The "0"
            // prefix keeps the month two digits only while t stays below 9.
            final String pubDate = "201" + t + "-0" + (t + 1) + "-15T10:30:00";
            final Object expected = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(pubDate);
            // Each task parses 500 times with a new handler each time. SimpleDateFormat is not
            // thread-safe for concurrent use, so a formatter shared between handlers would show up
            // here as wrong dates or exceptions.
            results.add(threads.submit(new Callable<Void>() {
                public Void call() {
                    for (int i = 0; i < 500; i++) {
                        // A failed assertEquals throws AssertionError inside call. Future.get then
                        // rethrows it wrapped in ExecutionException, which fails the test.
                        assertEquals(expected, new VacancyMagicOutputHandler()
                                .getOutput("<vacancy><pubDate>" + pubDate + "</pubDate></vacancy>").getPubDate());
                    }
                    return null;
                }
            }));
        }
        try {
            for (Future<Void> result : results) {
                // Waits for every task, so any thread's failure reaches the test.
                result.get();
            }
        } finally {
            // The pool is stopped in a finally block so its threads do not outlive a failed test.
            threads.shutdownNow();
        }
    }

    @Test
    public void malformedXmlGivesNullAndFatalEntry() {
        VacancyMagicOutputHandler handler = new VacancyMagicOutputHandler();
        // The company element is never closed, so the document is not well-formed, and getOutput
        // returns null instead of throwing.
        assertNull(handler.getOutput("<vacancy><company>Acme</vacancy>"));
        assertEquals(1, handler.getOutputErrors().size());
        // Error entries are strings that begin with their severity, such as "FATAL: ".
        assertTrue(handler.getOutputErrors().get(0).startsWith("FATAL: "));
    }

    @Test
    public void minThatIsNotPlainDigitsIsLeftUnset() {
        // The space in "50 000" means the value is not plain digits, so min stays null. Max and
        // the later city are still read.
        VacancyMagicOutput output = new VacancyMagicOutputHandler().getOutput(
                "<vacancy><salary><min>50 000</min><max>80000</max></salary><city>Moscow</city></vacancy>");
        assertNull(output.getSalary().getMin());
        assertEquals(Integer.valueOf(80000), output.getSalary().getMax());
        assertEquals("Moscow", output.getCity());
    }
}
