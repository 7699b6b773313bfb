/*
 * Plain mutable record with no logic; every field starts null and is filled only through its
 * setter, and the times and file name are kept as text with no parsing or checking.
 */
package unnamed;

/**
 * One row of export_file_list: the filters an export used and the file it wrote.
 */
public class ExportFile {
    /**
     * Integer rather than int, so a new object holds null here until setId is called.
     */
    private Integer id;
    private String name;
    private String hno;
    private String startTime;
    private String endTime;
    private String fileName;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHno() {
        return hno;
    }

    public void setHno(String hno) {
        this.hno = hno;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
