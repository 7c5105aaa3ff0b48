/*
 * A mutable pair of strings, both null until set. VacancyMagicOutput keeps one per position
 * element, and the example prints them as original (normalized).
 */
package ru.zalsavio.meta.vacancymagic.core.output;

/**
 * Должность: как в тексте вакансии и нормализованная.
 */
public class VacancyMagicPosition {

    private String original;
    private String normalized;

    public String getOriginal() {
        return original;
    }

    public void setOriginal(String original) {
        this.original = original;
    }

    public String getNormalized() {
        return normalized;
    }

    public void setNormalized(String normalized) {
        this.normalized = normalized;
    }
}
