package almerix.lib.sports.receive;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import almerix.lib.delivery.module.subscriber.SubscriberConfig;
import almerix.lib.sports.codec.FilterData;

/**
 * A sports feed subscriber's settings: the subscriber's own at the top level, the filter it asks
 * its sources for, and whether rate ids are left out.
 */
public class SportsFeedInConfig {

    @JsonUnwrapped
    SubscriberConfig config = new SubscriberConfig();

    FilterData filterData = new FilterData();

    boolean excludeRateId;

    public SubscriberConfig getConfig() {
        return config;
    }

    public void setConfig(SubscriberConfig config) {
        this.config = config;
    }

    public FilterData getFilterData() {
        return filterData;
    }

    public void setFilterData(FilterData filterData) {
        this.filterData = filterData;
    }

    public boolean isExcludeRateId() {
        return excludeRateId;
    }

    public void setExcludeRateId(boolean excludeRateId) {
        this.excludeRateId = excludeRateId;
    }
}
