package com.valtavel.afinal.db.table;

public class Property {
}
