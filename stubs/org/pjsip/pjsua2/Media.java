// Stands in for PJSIP's Java binding: a media port.
package org.pjsip.pjsua2;

public class Media {
}
