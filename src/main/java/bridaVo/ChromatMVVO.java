/*
 * Holds one chromatogram record as a serializable bean made only of private fields with public
 * getters and setters and no logic between them, so every getter returns exactly the last value
 * its setter stored. Most identifier fields come paired with a matching name field, and each pair
 * is stored as two separate values, so nothing here keeps an id and its name consistent. The
 * quality counts are Integer and stay null until set, while the two indel positions are int and
 * start at 0. No setter validates, copies or rejects null.
 */
package bridaVo;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable covers every field, so serializing an instance with a non-null genotype works only
 * if that Genotype object is itself serializable; the other fields are Strings, Integers, ints and
 * a Date, all of which are.
 */
public class ChromatMVVO
implements Serializable
{
    /**
     * Identifier string returned by getChromat_id; nothing in the class derives it from or checks
     * it against the other ids.
     */
    private String chromat_id;
    /**
     * Integer rather than int, so null means the count was never set and stays distinct from a
     * stored count of 0.
     */
    private Integer base_count_q20;
    private Integer base_count_default;
    /**
     * The three gems base counts are kept apart from the two plain base counts above; no code here
     * relates, compares or sums them.
     */
    private Integer gems_base_count_q35;
    private Integer gems_base_count_q20;
    private Integer gems_base_count_default;
    /**
     * Boxed like the counts, so unboxing a null result from its getter into an int throws
     * NullPointerException.
     */
    private Integer gems_arl_q20;
    private Integer gems_arl_default;
    /**
     * Start here and good_read_end further down are set independently; nothing checks that the
     * start is not past the end.
     */
    private Integer good_read_start;
    /**
     * Held by reference, so changes made through the object returned by getGenotype show up in
     * this record.
     */
    private Genotype genotype;
    /**
     * Kept as a String, unlike completion_date which is a java.util.Date, so no parsing or
     * formatting happens and the text comes back exactly as given.
     */
    private String sequencerImportDate;
    private Integer good_read_end;
    private Integer htCount;
    /**
     * Separate from sequencer_id, sequencer_name and sequencer_type below; setting one of them
     * leaves the others untouched.
     */
    private String sequencer ;
    /**
     * Primitive int, so a new instance reads 0 here and a stored 0 cannot be told apart from a
     * value that was never set.
     */
    private int indelPosition;
    /**
     * Independent of indelPosition; the two values are set and read separately and never compared.
     */
    private int indelPosition_aggressive;
    public String getSequencerImportDate() {
		return sequencerImportDate;
	}




 


	public void setSequencerImportDate(String sequencerImportDate) {
		this.sequencerImportDate = sequencerImportDate;
	}




 


	/**
	 * Returns the stored reference, or null if setGenotype was never called or was given null.
	 */
	public Genotype getGenotype() {
		return genotype;
	}




 


	/**
	 * Accepts null, which clears any genotype stored before.
	 */
	public void setGenotype(Genotype genotype) {
		this.genotype = genotype;
	}




 


	public Integer getGood_read_end() {
		return good_read_end;
	}




 


	/**
	 * Accepts null and any value, with no check against good_read_start.
	 */
	public void setGood_read_end(Integer good_read_end) {
		this.good_read_end = good_read_end;
	}




 


	/**
	 * Reads 0 on a fresh instance because the field is a primitive int.
	 */
	public int getIndelPosition_aggressive() {
		return indelPosition_aggressive;
	}




 


	public void setIndelPosition_aggressive(int indelPosition_aggressive) {
		this.indelPosition_aggressive = indelPosition_aggressive;
	}




 


	public String getSequencer() {
		return sequencer;
	}




 


	public void setSequencer(String sequencer) {
		this.sequencer = sequencer;
	}




 


	public Integer getGood_read_start() {
		return good_read_start;
	}




 


	public void setGood_read_start(Integer good_read_start) {
		this.good_read_start = good_read_start;
	}




 


	/**
	 * May return null; a caller that unboxes the result must check for that first.
	 */
	public Integer getHtCount() {
		return htCount;
	}




 


	public void setHtCount(Integer htCount) {
		this.htCount = htCount;
	}




 


	/**
	 * May return null, like every Integer getter in this class.
	 */
	public Integer getGems_arl_q20() {
		return gems_arl_q20;
	}




 


	public void setGems_arl_q20(Integer gems_arl_q20) {
		this.gems_arl_q20 = gems_arl_q20;
	}




 


	public Integer getGems_arl_default() {
		return gems_arl_default;
	}




 


	public void setGems_arl_default(Integer gems_arl_default) {
		this.gems_arl_default = gems_arl_default;
	}




 


	public Integer getGems_base_count_q35() {
		return gems_base_count_q35;
	}




 


	public void setGems_base_count_q35(Integer gems_base_count_q35) {
		this.gems_base_count_q35 = gems_base_count_q35;
	}




 


	public Integer getGems_base_count_q20() {
		return gems_base_count_q20;
	}




 


	public void setGems_base_count_q20(Integer gems_base_count_q20) {
		this.gems_base_count_q20 = gems_base_count_q20;
	}




 


	public Integer getGems_base_count_default() {
		return gems_base_count_default;
	}




 


	public void setGems_base_count_default(Integer gems_base_count_default) {
		this.gems_base_count_default = gems_base_count_default;
	}




 


	/**
	 * Never returns null, unlike the Integer getters, because the field is primitive.
	 */
	public int getIndelPosition() {
		return indelPosition;
	}




 


	/**
	 * Accepts any int, including negative values; there is no range check.
	 */
	public void setIndelPosition(int indelPosition) {
		this.indelPosition = indelPosition;
	}




 


	/**
	 * From here on the fields mostly come in id and name pairs, each stored as two plain Strings,
	 * so changing an id through its setter does not update the matching name.
	 */
	private String amplicon_id;
    private String amplicon_name;
    private String cell_line_id;
    private String cell_line_name;
    /**
     * The only Date field; it is held by reference, not copied, as the accessors below show.
     */
    private Date completion_date;
    private String coordinate_id;
    /**
     * Independent of coordinate_id and parent_coordinate_id; the three strings are set and read
     * separately.
     */
    private String coordinate;
    private String experiment_id;
    private String experiment_name;
    private String fwd_primer_designer_id;
    private String fwd_primer_designer_name;
    private String fwd_primer_id;
    private String fwd_primer_name;
    /**
     * Parent ids are plain strings with no matching parent name fields and no link to
     * experiment_id or coordinate_id.
     */
    private String parent_coordinate_id;
    private String parent_experiment_id;
    private String pcr_id;
    private String pcr_name;
    private String pcr_protocol_id;
    private String pcr_protocol_name;
    /**
     * Free text; no set of allowed values is enforced here, and the same holds for sequencer_type.
     */
    private String pcr_type;
    private String pcr_user_id;
    private String pcr_user_name;
    private String plate_type_id;
    private String plate_type_name;
    private String project_id;
    private String project_name;
    private String rev_primer_designer_id;
    private String rev_primer_designer_name;
    private String rev_primer_id;
    private String rev_primer_name;
    private String seq_primer_designer_id;
    private String seq_primer_designer_name;
    private String seq_primer_id;
    private String seq_primer_name;
    private String seq_protocol_id;
    private String seq_protocol_name;
    private String sequencer_id;
    private String sequencer_name;
    private String sequencer_type;
    private String sequencer_user_id;
    private String sequencer_user_name;
    private String status_id;
    private String status_name;
    /**
     * Declared apart from the underscore-named fields and named in camelCase, so its accessors are
     * getSampleId and setSampleId.
     */
    private String sampleId; 
    
   
    
    public String getSampleId() {
		return sampleId;
	}




	/**
	 * Stores the argument as given; null and empty strings are both accepted.
	 */
	public void setSampleId(String pSampleId) {
		this.sampleId = pSampleId;
	}




	/** Creates a new instance of ChromatMVVO */
    public ChromatMVVO()
    {
    }
    
    public String getChromat_id()
    {
        return this.chromat_id;
    }
    
    public void setChromat_id(String chromat_id)
    {
        this.chromat_id = chromat_id;
    }
    
    public String getAmplicon_id()
    {
        return this.amplicon_id;
    }
    
    public void setAmplicon_id(String amplicon_id)
    {
        this.amplicon_id = amplicon_id;
    }
    
    public String getAmplicon_name()
    {
        return this.amplicon_name;
    }
    
    public void setAmplicon_name(String amplicon_name)
    {
        this.amplicon_name = amplicon_name;
    }
    
    /**
     * Returns the Integer itself, which may be null.
     */
    public Integer getBase_count_default()
    {
        return this.base_count_default;
    }
    
    public void setBase_count_default(Integer base_count_default)
    {
        this.base_count_default = base_count_default;
    }
    
    public Integer getBase_count_q20()
    {
        return this.base_count_q20;
    }
    
    public void setBase_count_q20(Integer base_count_q20)
    {
        this.base_count_q20 = base_count_q20;
    }
    
    public String getCell_line_id()
    {
        return this.cell_line_id;
    }
    
    public void setCell_line_id(String cell_line_id)
    {
        this.cell_line_id = cell_line_id;
    }
    
    public String getCell_line_name()
    {
        return this.cell_line_name;
    }
    
    public void setCell_line_name(String cell_line_name)
    {
        this.cell_line_name = cell_line_name;
    }
    
    /**
     * Returns the stored Date object itself, not a copy, so a caller that calls setTime on it
     * changes this record too.
     */
    public Date getCompletion_date()
    {
        return this.completion_date;
    }
    
    /**
     * Keeps the caller's Date reference, so later changes the caller makes to that Date also
     * change this record.
     */
    public void setCompletion_date(Date completion_date)
    {
        this.completion_date = completion_date;
    }
    
    public String getCoordinate_id()
    {
        return this.coordinate_id;
    }
    
    public void setCoordinate_id(String coordinate_id)
    {
        this.coordinate_id = coordinate_id;
    }
    
    public String getCoordinate()
    {
        return this.coordinate;
    }
    
    public void setCoordinate(String coordinate)
    {
        this.coordinate = coordinate;
    }
    
    public String getExperiment_id()
    {
        return this.experiment_id;
    }
    
    public void setExperiment_id(String experiment_id)
    {
        this.experiment_id = experiment_id;
    }
    
    public String getExperiment_name()
    {
        return this.experiment_name;
    }
    
    public void setExperiment_name(String experiment_name)
    {
        this.experiment_name = experiment_name;
    }
    
    public String getFwd_primer_designer_id()
    {
        return this.fwd_primer_designer_id;
    }
    
    public void setFwd_primer_designer_id(String fwd_primer_designer_id)
    {
        this.fwd_primer_designer_id = fwd_primer_designer_id;
    }
    
    public String getFwd_primer_designer_name()
    {
        return this.fwd_primer_designer_name;
    }
    
    public void setFwd_primer_designer_name(String fwd_primer_designer_name)
    {
        this.fwd_primer_designer_name = fwd_primer_designer_name;
    }
    
    public String getFwd_primer_id()
    {
        return this.fwd_primer_id;
    }
    
    public void setFwd_primer_id(String fwd_primer_id)
    {
        this.fwd_primer_id = fwd_primer_id;
    }
    
    public String getFwd_primer_name()
    {
        return this.fwd_primer_name;
    }
    
    public void setFwd_primer_name(String fwd_primer_name)
    {
        this.fwd_primer_name = fwd_primer_name;
    }
    
    public String getParent_coordinate_id()
    {
        return this.parent_coordinate_id;
    }
    
    public void setParent_coordinate_id(String parent_coordinate_id)
    {
        this.parent_coordinate_id = parent_coordinate_id;
    }
    
    public String getParent_experiment_id()
    {
        return this.parent_experiment_id;
    }
    
    public void setParent_experiment_id(String parent_experiment_id)
    {
        this.parent_experiment_id = parent_experiment_id;
    }
    
    public String getPcr_id()
    {
        return this.pcr_id;
    }
    
    public void setPcr_id(String pcr_id)
    {
        this.pcr_id = pcr_id;
    }
    
    public String getPcr_name()
    {
        return this.pcr_name;
    }
    
    public void setPcr_name(String pcr_name)
    {
        this.pcr_name = pcr_name;
    }
    
    public String getPcr_protocol_id()
    {
        return this.pcr_protocol_id;
    }
    
    public void setPcr_protocol_id(String pcr_protocol_id)
    {
        this.pcr_protocol_id = pcr_protocol_id;
    }
    
    public String getPcr_protocol_name()
    {
        return this.pcr_protocol_name;
    }
    
    public void setPcr_protocol_name(String pcr_protocol_name)
    {
        this.pcr_protocol_name = pcr_protocol_name;
    }
    
    /**
     * Returns the text exactly as stored; no normalization or case change is applied.
     */
    public String getPcr_type()
    {
        return this.pcr_type;
    }
    
    public void setPcr_type(String pcr_type)
    {
        this.pcr_type = pcr_type;
    }
    
    public String getPcr_user_id()
    {
        return this.pcr_user_id;
    }
    
    public void setPcr_user_id(String pcr_user_id)
    {
        this.pcr_user_id = pcr_user_id;
    }
    
    public String getPcr_user_name()
    {
        return this.pcr_user_name;
    }
    
    public void setPcr_user_name(String pcr_user_name)
    {
        this.pcr_user_name = pcr_user_name;
    }
    
    public String getPlate_type_id()
    {
        return this.plate_type_id;
    }
    
    public void setPlate_type_id(String plate_type_id)
    {
        this.plate_type_id = plate_type_id;
    }
    
    public String getPlate_type_name()
    {
        return this.plate_type_name;
    }
    
    public void setPlate_type_name(String plate_type_name)
    {
        this.plate_type_name = plate_type_name;
    }
    
    public String getProject_id()
    {
        return this.project_id;
    }
    
    public void setProject_id(String project_id)
    {
        this.project_id = project_id;
    }
    
    public String getProject_name()
    {
        return this.project_name;
    }
    
    public void setProject_name(String project_name)
    {
        this.project_name = project_name;
    }
    
    public String getRev_primer_designer_id()
    {
        return this.rev_primer_designer_id;
    }
    
    public void setRev_primer_designer_id(String rev_primer_designer_id)
    {
        this.rev_primer_designer_id = rev_primer_designer_id;
    }
    
    public String getRev_primer_designer_name()
    {
        return this.rev_primer_designer_name;
    }
    
    public void setRev_primer_designer_name(String rev_primer_designer_name)
    {
        this.rev_primer_designer_name = rev_primer_designer_name;
    }
    
    public String getRev_primer_id()
    {
        return this.rev_primer_id;
    }
    
    public void setRev_primer_id(String rev_primer_id)
    {
        this.rev_primer_id = rev_primer_id;
    }
    
    public String getRev_primer_name()
    {
        return this.rev_primer_name;
    }
    
    public void setRev_primer_name(String rev_primer_name)
    {
        this.rev_primer_name = rev_primer_name;
    }
    
    public String getSeq_primer_designer_id()
    {
        return this.seq_primer_designer_id;
    }
    
    public void setSeq_primer_designer_id(String seq_primer_designer_id)
    {
        this.seq_primer_designer_id = seq_primer_designer_id;
    }
    
    public String getSeq_primer_designer_name()
    {
        return this.seq_primer_designer_name;
    }
    
    public void setSeq_primer_designer_name(String seq_primer_designer_name)
    {
        this.seq_primer_designer_name = seq_primer_designer_name;
    }
    
    public String getSeq_primer_id()
    {
        return this.seq_primer_id;
    }
    
    public void setSeq_primer_id(String seq_primer_id)
    {
        this.seq_primer_id = seq_primer_id;
    }
    
    public String getSeq_primer_name()
    {
        return this.seq_primer_name;
    }
    
    public void setSeq_primer_name(String seq_primer_name)
    {
        this.seq_primer_name = seq_primer_name;
    }
    
    public String getSeq_protocol_id()
    {
        return this.seq_protocol_id;
    }
    
    public void setSeq_protocol_id(String seq_protocol_id)
    {
        this.seq_protocol_id = seq_protocol_id;
    }
    
    public String getSeq_protocol_name()
    {
        return this.seq_protocol_name;
    }
    
    public void setSeq_protocol_name(String seq_protocol_name)
    {
        this.seq_protocol_name = seq_protocol_name;
    }
    
    public String getSequencer_id()
    {
        return this.sequencer_id;
    }
    
    public void setSequencer_id(String sequencer_id)
    {
        this.sequencer_id = sequencer_id;
    }
    
    public String getSequencer_name()
    {
        return this.sequencer_name;
    }
    
    public void setSequencer_name(String sequencer_name)
    {
        this.sequencer_name = sequencer_name;
    }
    
    public String getSequencer_type()
    {
        return this.sequencer_type;
    }
    
    public void setSequencer_type(String sequencer_type)
    {
        this.sequencer_type = sequencer_type;
    }
    
    public String getSequencer_user_id()
    {
        return this.sequencer_user_id;
    }
    
    public void setSequencer_user_id(String sequencer_user_id)
    {
        this.sequencer_user_id = sequencer_user_id;
    }
    
    public String getSequencer_user_name()
    {
        return this.sequencer_user_name;
    }
    
    public void setSequencer_user_name(String sequencer_user_name)
    {
        this.sequencer_user_name = sequencer_user_name;
    }
    
    /**
     * The status id and status_name are set separately; nothing here maps one to the other.
     */
    public String getStatus_id()
    {
        return this.status_id;
    }
    
    public void setStatus_id(String status_id)
    {
        this.status_id = status_id;
    }
    
    public String getStatus_name()
    {
        return this.status_name;
    }
    
    public void setStatus_name(String status_name)
    {
        this.status_name = status_name;
    }
    
}
