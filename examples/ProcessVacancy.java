/*
 * A host application's part, in short: reads a raw vacancy from a file, has it processed by the
 * VacancyMagic server and prints what came back.
 * Run: java -cp "target/classes:target/lib/*" examples/ProcessVacancy.java examples/vacancy.txt
 */

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import ru.zalsavio.meta.vacancymagic.VacancyMagic;
import ru.zalsavio.meta.vacancymagic.core.client.Client;
import ru.zalsavio.meta.vacancymagic.core.client.ClientException;
import ru.zalsavio.meta.vacancymagic.core.output.VacancyMagicOutput;
import ru.zalsavio.meta.vacancymagic.core.output.VacancyMagicPosition;

/**
 * Reads the file named by args[0] as UTF-8, whatever the platform default, so running with no
 * argument fails with ArrayIndexOutOfBoundsException before any client is taken.
 */
public class ProcessVacancy {

    public static void main(String[] args) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        VacancyMagic vacancyMagic = VacancyMagic.getInstance();
        try {
            // This call is outside the inner try: if it throws ClientException, no client was
            // taken, so nothing is handed back.
            Client client = vacancyMagic.getClient();
            try {
                print(client.process(text));
            } finally {
                // The finally block hands the client back even when process or print throws; the
                // tests show a returned client is later given out again.
                vacancyMagic.returnClient(client);
            }
        } catch (ClientException e) {
            // Only ClientException is caught here; file read errors leave main through its throws
            // clause instead.
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Strings that were never set print as "null", and list fields print in List.toString form,
     * such as "[111, 222]".
     */
    private static void print(VacancyMagicOutput output) {
        System.out.println("company: " + output.getCompany());
        for (VacancyMagicPosition position : output.getPositions()) {
            System.out.println("position: " + position.getOriginal() + " (" + position.getNormalized() + ")");
        }
        // Salary stays null unless the vacancy had a salary element. A bound the server did not
        // give as a number prints as "null".
        if (output.getSalary() != null) {
            System.out.println("salary: " + output.getSalary().getMin() + " - " + output.getSalary().getMax()
                    + " " + output.getSalary().getCurrency());
        }
        System.out.println("duty: " + output.getDuty());
        System.out.println("req: " + output.getReq());
        System.out.println("software: " + output.getSoftware());
        System.out.println("envAndComp: " + output.getEnvAndComp());
        System.out.println("classification: " + output.getClassification());
        System.out.println("phones: " + output.getPhones());
        System.out.println("emails: " + output.getEmails());
        System.out.println("region: " + output.getRegion());
        System.out.println("city: " + output.getCity());
        System.out.println("metro: " + output.getMetro());
        // Each missing part of the name prints as "null", so a contact with only a first name
        // shows "Ivan null null".
        System.out.println("contact: " + output.getContactFirstName() + " " + output.getContactMiddleName()
                + " " + output.getContactLastName());
        System.out.println("pubDate: " + output.getPubDate());
        System.out.println("id: " + output.getId());
    }
}
