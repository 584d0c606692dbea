package com.self.api.config.bean;

/**
 * The root of AdsCfg.json, as Gson reads it.
 */
public class ConfigRootBean {
}
