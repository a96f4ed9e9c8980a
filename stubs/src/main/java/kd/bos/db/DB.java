// Stand-in for the platform class kd.bos.db.DB, written from this project's calls.
package kd.bos.db;

import kd.bos.algo.DataSet;

public class DB {

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        throw new UnsupportedOperationException("DB.queryDataSet");
    }
}
