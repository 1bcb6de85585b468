package net.selsavik.android.lib.datadownloading.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One entry of the "validations" array of an {@link ApiAnswer}.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Validation {
}
