package com.garvidor.library.apiclient.models.common;

import lombok.ToString;

/**
 * The hypermedia links of an API answer; the library reads none of them.
 */
@ToString
public class Links {
}
