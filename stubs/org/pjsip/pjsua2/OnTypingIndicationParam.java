// Stands in for PJSIP's Java binding: callback parameter.
package org.pjsip.pjsua2;

public class OnTypingIndicationParam {
}
