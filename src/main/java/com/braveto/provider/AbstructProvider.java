/*
 * Contract for list sources, read either whole or by search name and sort order.
 */
package com.braveto.provider;

import java.util.List;

public interface AbstructProvider {
    List<?> getList(String searchName, String orderBy);
    List<?> getList();
}
