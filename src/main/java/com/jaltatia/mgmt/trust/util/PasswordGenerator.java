/*
 * Builds each password from 16 independent picks out of a fixed 57-character alphabet, drawn by
 * the one SecureRandom the instance keeps.
 */
package com.jaltatia.mgmt.trust.util;

import java.security.SecureRandom;

/**
 * Generates the random passwords that protect the key and trust stores.
 */
public class PasswordGenerator
{
	/**
	 * Leaves out I, O, l, 0 and 1, which look alike in many fonts.
	 */
	private static final String CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
	private static final int PASSWORD_LENGTH = 16;

	private final SecureRandom m_Random = new SecureRandom();

	public String generatePassword()
	{
		StringBuilder password = new StringBuilder(PASSWORD_LENGTH);
		for (int i = 0; i < PASSWORD_LENGTH; i++)
		{
			password.append(CHARACTERS.charAt(m_Random.nextInt(CHARACTERS.length())));
		}
		return password.toString();
	}
}
