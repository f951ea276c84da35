/*
 * Reads every public static String field of LogEventCode as an event id. The log text and the UI
 * text, each filled with two values, must contain no "{", so no placeholder is left unfilled. Two
 * ids are then checked word for word.
 */
package com.jaltatia.mgmt.trust.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.jupiter.api.Test;

import com.jaltatia.mgmt.trust.logging.LogEventCode;

class TMMessageUtilTest
{
	@Test
	void everyEventIdHasLogAndUIMessagesWithValuesFilledIn() throws Exception
	{
		for (Field field : LogEventCode.class.getFields())
		{
			// getFields returns public fields only, inherited ones included. The static String
			// filter skips any other constants.
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class)
			{
				// get(null) works here because the filter let through only static fields.
				String id = (String) field.get(null);
				assertFalse(TMMessageUtil.getLogMsg(id, "v0", "v1").contains("{"), id);
				assertFalse(TMMessageUtil.getUIMsg(id, "v0", "v1").contains("{"), id);
			}
		}
		assertEquals("Identity certificate enrolment failed for service sip_tls with SCEP CA ca1.",
				TMMessageUtil.getLogMsg(LogEventCode.TM_IDENTITY_CERT_ENROLLMENT_FAIL, "sip_tls", "ca1"));
		assertEquals("Service sip_tls has no password.", TMMessageUtil.getUIMsg(LogEventCode.TM_PASSWORD_NOT_FOUND, "sip_tls"));
	}
}
