package ru.zalsavio.meta.vacancymagic.core.client;

/**
 * Ошибка при работе с клиентом Вакансимагика
 */
public class ClientException extends Exception {

    public ClientException(String message) {
        super(message);
    }

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
