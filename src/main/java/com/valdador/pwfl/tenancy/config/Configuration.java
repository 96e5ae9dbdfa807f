package com.valdador.pwfl.tenancy.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The tenancy configuration, read once from tenancy.properties: the type and the default one of the
 * databases, and the clients (clients, comma separated), each of which may be marked
 * client.&lt;id&gt;.unsynchronized=true to be left out when every tenant is synchronized.
 */
public class Configuration {

	private static Configuration instance;

	private final Properties properties = new Properties();

	private Configuration() {
		try (InputStream in = Configuration.class.getClassLoader().getResourceAsStream("tenancy.properties")) {
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static synchronized Configuration getInstance() {
		if (instance == null) {
			instance = new Configuration();
		}
		return instance;
	}

	public String getDefaultDatabase() {
		return properties.getProperty("database.default");
	}

	public String getDatabaseType() {
		return properties.getProperty("database.type");
	}

	public List<String> getClientIdentifiers() {
		return Arrays.stream(properties.getProperty("clients", "").split(",")).map(String::trim).filter(id -> !id.isEmpty()).toList();
	}

	/** The client of that identifier, or null when the configuration has none. */
	public Client getClient(String identifier) {
		return getClientIdentifiers().contains(identifier)
				? new Client(Boolean.parseBoolean(properties.getProperty("client." + identifier + ".unsynchronized")))
				: null;
	}

	public static class Client {

		private final boolean unsynchronized;

		Client(boolean unsynchronized) {
			this.unsynchronized = unsynchronized;
		}

		public boolean isUnsynchronized() {
			return unsynchronized;
		}
	}
}
