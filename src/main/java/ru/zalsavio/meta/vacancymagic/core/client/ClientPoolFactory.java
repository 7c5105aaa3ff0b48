/*
 * Tells the commons-pool object pool how to manage Client objects. makeObject builds a client from
 * VacancyMagicClientProperties and connects it before the pool hands it out. destroyObject sends
 * the close command and closes it, and validateObject runs the server round-trip test.
 */
package ru.zalsavio.meta.vacancymagic.core.client;

import org.apache.commons.pool.BasePoolableObjectFactory;

import ru.zalsavio.meta.vacancymagic.util.VacancyMagicClientProperties;

public class ClientPoolFactory extends BasePoolableObjectFactory {
    @Override
    public Object makeObject() throws Exception {
        Client client = new Client(
                VacancyMagicClientProperties.getHost(),
                VacancyMagicClientProperties.getPort(),
                VacancyMagicClientProperties.getSocketTimeout());

        client.connect();

        return client;
    }

    @Override
    public void destroyObject(Object obj) throws Exception {
        Client client = (Client) obj;
        client.close();
    }

    @Override
    public boolean validateObject(Object obj) {
        Client client = (Client) obj;
        return client.validate();
    }
}
