/* Stand-in of the platform's data-set row: typed reads of a column by alias or full path, case-insensitively. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    String getString(String column);

    Long getLong(String column);

    Boolean getBoolean(String column);

    BigDecimal getBigDecimal(String column);

    Date getDate(String column);
}
