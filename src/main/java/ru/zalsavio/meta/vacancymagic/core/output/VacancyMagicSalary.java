package ru.zalsavio.meta.vacancymagic.core.output;

/**
 * Зарплата: нижняя и верхняя граница и валюта. Граница, которую сервер не дал или дал не числом,
 * остаётся null.
 */
public class VacancyMagicSalary {

    private Integer min;
    private Integer max;
    private String currency;

    public Integer getMin() {
        return min;
    }

    public void setMin(Integer min) {
        this.min = min;
    }

    public Integer getMax() {
        return max;
    }

    public void setMax(Integer max) {
        this.max = max;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
