/*
 * Id is a Property subclass that adds no members of its own.
 */
package com.valtavel.afinal.db.table;

public class Id extends Property {
}
