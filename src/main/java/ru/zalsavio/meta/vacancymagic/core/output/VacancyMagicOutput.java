/*
 * Holds one parsed vacancy as mutable fields. The scalar fields start as null and are filled
 * through setters. The six list fields have no setters: each is created empty with the object, and
 * the XML handler appends to the list its getter returns. So a list getter never gives null, and
 * each repeated element adds one entry in document order. For example, two phone elements give
 * ["111", "222"]. The getters hand out the lists themselves, not copies, so a change a caller
 * makes to one shows in this object.
 */
package ru.zalsavio.meta.vacancymagic.core.output;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Разобранная вакансия, как её вернул сервер Вакансимагика. Списки живые: обработчик XML
 * добавляет в них по элементу.
 *
 * @see ru.zalsavio.meta.vacancymagic.core.output.xml.VacancyMagicOutputHandler
 */
public class VacancyMagicOutput {

    private String company;
    /**
     * Holds one entry per position element, in the order the elements appear.
     */
    private List<VacancyMagicPosition> positions = new ArrayList<VacancyMagicPosition>();
    /**
     * Null until the handler reads a salary element, so callers must check it before reading min
     * or max.
     */
    private VacancyMagicSalary salary;
    private String duty;
    private String req;
    /**
     * Filled from soft elements. The element name differs from the field name.
     */
    private List<String> software = new ArrayList<String>();
    private String envAndComp;
    private List<String> classification = new ArrayList<String>();
    private List<String> phones = new ArrayList<String>();
    private List<String> emails = new ArrayList<String>();
    private String region;
    private String city;
    private String metro;
    private String contactFirstName;
    private String contactMiddleName;
    private String contactLastName;
    /**
     * Parsed from text in the yyyy-MM-dd'T'HH:mm:ss form, as the handler tests show.
     */
    private Date pubDate;
    /**
     * Kept as text, so an id of 42 comes back as "42".
     */
    private String id;

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    /**
     * Returns the live list; this is the only way entries get added to it.
     */
    public List<VacancyMagicPosition> getPositions() {
        return positions;
    }

    public VacancyMagicSalary getSalary() {
        return salary;
    }

    public void setSalary(VacancyMagicSalary salary) {
        this.salary = salary;
    }

    public String getDuty() {
        return duty;
    }

    public void setDuty(String duty) {
        this.duty = duty;
    }

    public String getReq() {
        return req;
    }

    public void setReq(String req) {
        this.req = req;
    }

    public List<String> getSoftware() {
        return software;
    }

    public String getEnvAndComp() {
        return envAndComp;
    }

    public void setEnvAndComp(String envAndComp) {
        this.envAndComp = envAndComp;
    }

    public List<String> getClassification() {
        return classification;
    }

    public List<String> getPhones() {
        return phones;
    }

    public List<String> getEmails() {
        return emails;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getMetro() {
        return metro;
    }

    public void setMetro(String metro) {
        this.metro = metro;
    }

    public String getContactFirstName() {
        return contactFirstName;
    }

    public void setContactFirstName(String contactFirstName) {
        this.contactFirstName = contactFirstName;
    }

    public String getContactMiddleName() {
        return contactMiddleName;
    }

    public void setContactMiddleName(String contactMiddleName) {
        this.contactMiddleName = contactMiddleName;
    }

    public String getContactLastName() {
        return contactLastName;
    }

    public void setContactLastName(String contactLastName) {
        this.contactLastName = contactLastName;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
