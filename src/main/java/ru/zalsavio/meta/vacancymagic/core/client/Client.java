/*
 * Holds one socket connection to a vacancy-processing server and talks to it in a line-based text
 * protocol. connect opens the socket with its reader and writer. process writes the raw text and a
 * finish marker, reads reply lines up to the same marker, and parses them with
 * VacancyMagicOutputHandler. validate sends a test command and checks the reply, and close sends a
 * close command and shuts everything. Every other method uses the streams connect creates, so
 * connect must run first.
 */
package ru.zalsavio.meta.vacancymagic.core.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ru.zalsavio.meta.vacancymagic.core.output.VacancyMagicOutput;
import ru.zalsavio.meta.vacancymagic.core.output.xml.VacancyMagicOutputHandler;

/**
 * Клиент для VacancyMagic. Клиент осуществляет связь с сервером посредством сокетов. Обработка вакансии
 * происходит в несколько этапов: 1. Подключение к серверу. 2.
 * Отправка необработанных данных одним или несколькими сообщениями. 3. Подтверждение завершения отправки данных.
 * 4. Получение обработанных данных в виде XML до получения подтверждения завершения от сервера. 5. Парсинг
 * XML. 6. Отключение от сервера.
 *
 * @see ru.zalsavio.meta.vacancymagic.core.output.VacancyMagicOutput
 */
public class Client {

    private static final Log LOG = LogFactory.getLog(Client.class);

    // Стандартные сообщения протокола
    public static final String COMMAND_FINISH_BLOCK = "VACANCY_MAGIC_FINISH_BLOCK";
    public static final String COMMAND_CLOSE = "VACANCY_MAGIC_CLOSE";
    /**
     * validate sends this line, and the connection passes only if the very next line read equals
     * COMMAND_TEST_OK.
     */
    public static final String COMMAND_TEST = "VACANCY_MAGIC_TEST_CONNECTION";
    public static final String COMMAND_TEST_OK = "VACANCY_MAGIC_TEST_CONNECTION_OK";

    private String host;
    private int portNumber;
    private int timeout;

    /**
     * These stay null until connect runs. That is why validate checks socket for null first.
     */
    private Socket socket;
    private PrintWriter out;
    private BufferedReader in;

    Client(String host, int portNumber, int timeout) {
        this.host = host;
        this.portNumber = portNumber;
        this.timeout = timeout;
    }

    void connect() throws ClientException {
        try {
            socket = new Socket();
            // This is set before connecting, so every later readLine fails with
            // SocketTimeoutException after timeout milliseconds. The same value bounds the connect
            // attempt, and zero means no limit for both.
            socket.setSoTimeout(timeout);
            socket.connect(new InetSocketAddress(host, portNumber), timeout);

            // With autoflush, each println flushes. PrintWriter never throws IOException on write,
            // so a broken connection shows up only when a later readLine fails. The reader decodes
            // with the platform default charset.
            out = new PrintWriter(socket.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        } catch (UnknownHostException e) {
            throw new ClientException(String.format("Don't know about host: %s", host), e);
        } catch (IOException e) {
            throw new ClientException(String.format("Couldn't get I/O for the connection to: %s", host), e);
        }
    }

    void close() throws IOException {
        out.println(COMMAND_CLOSE);
        out.flush();

        out.close();
        in.close();

        socket.close();
    }

    /**
     * Отправляет данные по открытому соединению и возвращает результат обработанных данных в
     * виде {@link VacancyMagicOutput} или ошибку.
     *
     * @param data Необработанные данные в виде строки
     * @return Обработанные данные в формате {@link VacancyMagicOutput}
     * @throws ClientException Ошибки при использовании клиента
     */
    public VacancyMagicOutput process(String data) throws ClientException {
        try {
            LOG.debug(String.format("Sending raw vacancy to vmserver. Data is \"%s\".", data));

            // The data may span several lines. The server learns the block has ended only from the
            // marker line that follows, so a data line equal to the marker would end the block
            // early.
            out.println(data);
            out.println(COMMAND_FINISH_BLOCK);
            out.flush();

            StringBuffer result = new StringBuffer();

            String fromServer;
            // Reading stops at the marker line, or at end of stream when readLine returns null. In
            // both cases the text read so far is parsed, each line followed by a newline.
            while ((fromServer = in.readLine()) != null) {
                LOG.debug("Server: " + fromServer);

                if (fromServer.equals(COMMAND_FINISH_BLOCK))
                    break;

                result.append(fromServer);
                result.append('\n');
            }

            // A new handler is made per call because a handler keeps its parsed output between
            // parses. Any warning or error message collected during parsing fails the call even if
            // output was built. With no messages, output can still be null when the reply had no
            // vacancy element.
            VacancyMagicOutputHandler handler = new VacancyMagicOutputHandler();
            VacancyMagicOutput output = handler.getOutput(result.toString());
            if (handler.getOutputErrors().size() > 0) {
                StringBuilder builder = new StringBuilder();
                for (String errorMessage : handler.getOutputErrors()) {
                    builder.append('[');
                    builder.append(errorMessage);
                    builder.append(']');
                }
                throw new ClientException(String.format("Failed to parse VacancyMagic XML: %s", builder.toString()));
            }
            return output;
        }
        catch (SocketTimeoutException e) {
            // After a timeout the reply may be left mid-block, so the socket is closed. From then
            // on validate returns false for this client.
            try {
                socket.close();
            } catch (IOException e1) {
                throw new ClientException("Can't close socket after timeout", e1);
            }
            throw new ClientException("Timeout while getting data from VacancyMagic", e);
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException e1) {
                throw new ClientException("Can't close socket after IOError", e1);
            }
            throw new ClientException("Error getting data from VacancyMagic", e);
        }
    }

    /**
     * Проверка, что соединение установлено и работает. Посылается служебная команда, на которую ожидается
     * ответ от сервера.
     *
     * @return Статус соединения (работает или не работает)
     */
    boolean validate() {
        // These checks see only local socket state. A server that has gone away is caught only by
        // the test round trip below.
        if (socket == null)
            return false;
        if (socket.isClosed())
            return false;
        if (!socket.isConnected())
            return false;

        out.println(COMMAND_TEST);
        out.flush();

        String fromServer;
        try {
            fromServer = in.readLine();
            // Only an exact COMMAND_TEST_OK line passes. A null at end of stream, or any other
            // text, returns false without closing the socket.
            if (!COMMAND_TEST_OK.equals(fromServer)) {
                return false;
            } else {
                return true;
            }
        } catch (SocketTimeoutException e) {
            // A timeout or I/O error closes the socket and returns false, so validate never
            // throws.
            LOG.error("Timeout while validating connection", e);
            try {
                socket.close();
                return false;
            } catch (IOException e1) {
                LOG.error("Can't close socket after timeout", e1);
                return false;
            }
        } catch (IOException e) {
            LOG.error("Error validating connection", e);
            try {
                socket.close();
                return false;
            } catch (IOException e1) {
                LOG.error("Can't close socket after IOError", e1);
                return false;
            }
        }
    }
}
