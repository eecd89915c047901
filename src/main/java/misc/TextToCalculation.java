package misc;

import java.util.Locale;

import org.apache.commons.lang.ArrayUtils;

/**
 * Evaluates an arithmetic expression held in a TextWrapper. The wrapper's text is reduced in place
 * until one number is left.
 */
public class TextToCalculation
{
    private static final float EPSILON = 0.0000001f;

    public static float calculate(TextWrapper text)
    {
        // Each pass takes the first "(" and collapses its whole group, with inner groups handled
        // by recursion. The loop ends when no "(" remains.
        int parenthesisStart = text.indexOf("(");
        while (parenthesisStart > -1)
        {
            //got a parenthesis, calculate...
            if (parenthesisStart > -1)
            {
                //Got a parenthesis, lets check what is in between
                int matchingParenthesisEnd = matchingParenthesis(text.getValue(), parenthesisStart);

                //This means that we forgot to include a matching parenthesis...
                if (matchingParenthesisEnd == -1)
                {
                    throw new RuntimeException("Missing closing parenthesis");
                }

                TextWrapper parenthesis = new TextWrapper(text.substring(parenthesisStart + 1, matchingParenthesisEnd));
                // The return value is ignored. The reduced text is read back from the wrapper,
                // which this call rewrites.
                calculate(parenthesis); //Get the value of whatever is between...
                String val = String.format(Locale.US,"%s%s%s", text.substring(0, parenthesisStart), parenthesis.getValue(), text.substring(matchingParenthesisEnd+1));
                text.setValue(val);
            }

            parenthesisStart = text.indexOf("(");
        }

        // These are regex patterns for split. The order sets precedence: "*" and "/" are applied
        // left to right before "+" and "-", which are applied left to right too.
        String[] operatorsToFind = {"[*/]", "[+-]"};
        for (String op : operatorsToFind)
        {
            performCalculations(op, text);
        }

        return Float.parseFloat(text.getValue()); //If we got here only a single number is left
    }

    /**
     * Returns the index of the ")" that closes the group opened at parenthesisStart, or -1.
     * endsCount is closings minus openings seen after the start, and reaching 1 is the match.
     * Example: "(1+(2*3))" from 0 gives -1 at 3, 0 at 7 and 1 at 8, so it returns 8.
     */
    private static int matchingParenthesis(String text, int parenthesisStart)
    {
        int len = text.length();
        int startsCount = 1;
        int endsCount = 0;
        for (int i = parenthesisStart+1; i < len; i++)
        {
            Character c = text.charAt(i);
            if (c.equals('(')) endsCount--;
            else if (c.equals(')')) endsCount++;

            if (startsCount == endsCount) return i;
        }

        return -1;
    }

    /**
     * Applies every operator that operatorToFind matches, leftmost first, recursing after each rewrite.
     */
    private static void performCalculations(String operatorToFind, TextWrapper text)
    {
        if (text.contains("*") || text.contains("+") || text.contains("-") || text.contains("/"))
        {
            // A leading "-" is the sign of the first number, so the search starts after it.
            boolean negative = text.getValue().startsWith("-");
            // A limit of 2 splits at the first match only.
            String[] comps = (negative ? text.substring(1) : text.getValue()).split(operatorToFind, 2);

            if (comps.length == 2) //We got a match!
            {
                String[] operators = new String[]{"*", "+", "-", "/"};

                String left = comps[0];
                String right = comps[1];
                String operator = String.valueOf(text.getValue().charAt(left.length() + (negative ? 1 : 0)));

                //Reverse find till operator...
                int idx = left.length()-1;
                while (idx >= 0 && !ArrayUtils.contains(operators, String.valueOf(left.charAt(idx))))
                {
                    --idx;
                }

                // If no operator was found, idx is -1 and becomes 0, so the whole left part is the
                // operand.
                idx = Math.min(idx+1, left.length()-1); //So we don't go out of bounds

                String leftOperand = left.substring(idx);
                left = left.substring(0, idx);
                if (negative)
                {
                    if (left.isEmpty()) leftOperand = "-" + leftOperand;
                    else left = "-" + left;
                }

                idx = 0;
                while (idx < right.length() && !ArrayUtils.contains(operators, String.valueOf(right.charAt(idx))))
                {
                    ++idx;
                }

                String rightOperand = right.substring(0, idx);
                right = right.substring(idx);

                //Calculate between leftOperand and rightOperand
                float operandL = Float.parseFloat(leftOperand);
                float operandR = Float.parseFloat(rightOperand);
                float value = 0;
                switch (operator)
                {
                    case "*":
                        value = operandL * operandR;
                        break;
                    case "/":
                        //Special case: 0/0 is treated as 0
                        if(Math.abs(operandL) < EPSILON && Math.abs(operandR) < EPSILON) value = 0;
                        else value = operandL / operandR;
                        break;
                    case "+":
                        value = operandL + operandR;
                        break;
                    case "-":
                        value = operandL - operandR;
                        break;
                }

                // %f writes six decimals with a dot. Example: "2+3*4" with "[*/]" becomes
                // "2+12.000000".
                text.setValue(String.format(Locale.US, "%s%f%s", left, value, right));
                performCalculations(operatorToFind, text);
            }
        }
    }

    public static class TextWrapper
    {
        String value;

        @Override
        public String toString()
        {
            return value;
        }

        public TextWrapper(String value)
        {
            this.value = value;
        }

        public int indexOf(String s)
        {
            return value.indexOf(s);
        }

        public int lastIndexOf(String s)
        {
            return value.lastIndexOf(s);
        }

        public String substring(int i, int i2)
        {
            return value.substring(i,i2);
        }

        public void setValue(String value)
        {
            this.value = value;
        }

        public boolean contains(String s)
        {
            return value.contains(s);
        }

        public String[] split(String operatorToFind, int i)
        {
            return value.split(operatorToFind, i);
        }

        public String getValue()
        {
            return value;
        }

        public String substring(int i)
        {
            return value.substring(i);
        }
    }
}
