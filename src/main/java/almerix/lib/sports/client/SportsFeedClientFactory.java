package almerix.lib.sports.client;

import com.google.inject.Guice;
import com.google.inject.Injector;

import almerix.lib.delivery.module.subscriber.StandAloneSubscriberModule;
import almerix.lib.sports.receive.SportsFeedInConfig;
import almerix.utility.JacksonConfig;
import almerix.utility.JacksonConfigFormat;

public class SportsFeedClientFactory {

	static final String CONFIG_FILENAME = "sportsFeedClient.json";
	static final String CONFIG_VAR_NAME = "sportsFeedClientConfFile";

	public SportsFeedClient create() {
		return create(CONFIG_FILENAME, CONFIG_VAR_NAME);
	}

	/**
	 * Returns null when no config can be read.
	 */
	public SportsFeedClient create(String filename, String path) {
		SportsFeedInConfig config = JacksonConfig.readConfig(filename, path, SportsFeedInConfig.class, JacksonConfigFormat.JSON);
		return config == null ? null : create(config);
	}

	/**
	 * Each call builds a new injector, so clients from separate calls share no state.
	 */
	public SportsFeedClient create(SportsFeedInConfig config) {
		Injector injector = Guice.createInjector(new StandAloneSubscriberModule(config.getConfig()), new SportsClientModule(config));
		return injector.getInstance(SportsFeedClient.class);
	}
}
