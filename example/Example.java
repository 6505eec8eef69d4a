import com.ibm.apl2.Apl2interp;
import com.ibm.apl2.Apl2object;

/**
  * Starts an interpreter, assigns a value from Java, executes a statement
  * on it, reads the result back, prints it, and stops.
  */
public class Example {

  public static void main(String[] args) throws Exception {
    Apl2interp Apl2=new Apl2interp();
    // The Object cast picks the array overload; multiplying by 3 gives 360 240 135.
    Apl2.Assign("PRICES",new Apl2object(Apl2,(Object)new int[]{120,80,45}));
    Apl2object Result=Apl2.Execute("PRICES\u00d73");
    for (int price : Result.intarrayValue()) {
      System.out.println(price);
    }
    // The result is freed before Stop ends its interpreter.
    Result.Free();
    Apl2.Stop();
  }

}
