/*
 * Collection tagged 103 of DiscretionaryDataTemplate entries; the constructor hands the element
 * class to CollectionOf.
 */
package com.c10n.asn1.tr3110;

import com.c10n.asn1.CollectionOf;
import com.c10n.asn1.annotation.Tag;

@Tag(103)
public class Authentication extends CollectionOf<DiscretionaryDataTemplate> {
    public Authentication() {
        super(DiscretionaryDataTemplate.class);
    }
    
}
