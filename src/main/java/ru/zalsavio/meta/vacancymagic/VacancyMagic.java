package ru.zalsavio.meta.vacancymagic;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

import ru.zalsavio.meta.vacancymagic.core.client.Client;
import ru.zalsavio.meta.vacancymagic.core.client.ClientException;
import ru.zalsavio.meta.vacancymagic.core.client.ClientPoolFactory;
import ru.zalsavio.meta.vacancymagic.util.VacancyMagicClientProperties;

/**
 * Поставщик клиентов для Вакансимагика
 *
 * @see Client
 */
public class VacancyMagic {

    private static final Log LOG = LogFactory.getLog(VacancyMagic.class);

    /**
     * Declared after LOG because static fields initialize in order and the constructor logs on
     * failure, so LOG must already be set.
     */
    private static final VacancyMagic instance = new VacancyMagic();

    // Пул клиентов для Вакансимагика
    private GenericObjectPool pool;

    /**
     * Init failures are logged, not thrown, so getInstance() always returns an object. The pool is
     * then null, and getClient() or returnClient() turn the resulting exception into a
     * ClientException.
     */
    private VacancyMagic() {
        try {
            init();
        } catch (ClientException e) {
            LOG.error("Can't initialize VacancyMagic", e);
        }
    }

    private void init() throws ClientException {
        try {
            VacancyMagicClientProperties.load();

            PoolableObjectFactory clientFactory = new ClientPoolFactory();

            pool = new GenericObjectPool(clientFactory);
            // Each borrow runs Client.validate(), a round trip to the server. Clients left with a
            // closed socket after a failed process() are caught here, which is why returned
            // clients are not tested.
            pool.setTestOnBorrow(true);
            pool.setTestOnReturn(false);

            // At most 100 clients can be borrowed at once. The 101st borrow fails immediately
            // instead of waiting.
            pool.setMaxActive(100);
            pool.setMaxIdle(100);
            pool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_FAIL);
        } catch (VacancyMagicClientProperties.PropertyException e) {
            throw new ClientException("Can't initialize Vacancy Magic client", e);
        }
    }

    public static VacancyMagic getInstance() {
        return instance;
    }

    /**
     * Получить клиента из пула. После окончания работы с клиентом необходимо вызывать {@link
     * #returnClient(Client)}.
     *
     * @return Клиент для Вакансимагика
     * @throws ClientException Ошибки при получении клиента
     */
    public synchronized Client getClient() throws ClientException {
        try {
            return (Client) pool.borrowObject();
        } catch (Exception e) {
            throw new ClientException("Can't get client from the pool", e);
        }
    }

    /**
     * Вернуть клиента в пул.
     *
     * @param client Клиент для Вакансимагика
     * @throws ClientException Ошибки при возврате клиента в пул
     */
    public void returnClient(Client client) throws ClientException {
        try {
            pool.returnObject(client);
        } catch (Exception e) {
            throw new ClientException("Can't return client to the pool", e);
        }
    }

    /**
     * We don't support running standalone VacancyMagic
     */
    public static void main(String[] args) {
        System.out.println("Standalone run is not supported");
    }
}
