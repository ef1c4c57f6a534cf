package so.plotline.insights.Database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A cached config: its JSON, when it was fetched (epoch ms) and how long it stays valid (ms). */
@Entity(tableName = "init_data")
public class InitData {
    @PrimaryKey(autoGenerate = true)
    public long id;

    public String initData;

    public Long lastInitTime;

    public Long ttl;
}
